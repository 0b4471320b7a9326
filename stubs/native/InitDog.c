/*
 * Stand-in for the native dongle reset library "InitDog" that app.dradevio.DongleReset loads
 * through JNA (the device and its library can't be had). It resets the USB token stand-in of
 * stubs/java/ET299jni/CET299: the file usbtoken.properties in the working directory is the
 * plugged-in token, and an empty file is a factory-fresh one. Returns 0 when the token was reset
 * and 5 when none is plugged in (DongleReset's SUCCESS and NOT_FOUND). The build compiles it
 * into target/classes, where JNA finds it on the class path.
 */
#include <stdio.h>
#include <unistd.h>

int _00o0_3(void)
{
	FILE *token;

	if (access("usbtoken.properties", F_OK) != 0)
		return 5;
	token = fopen("usbtoken.properties", "w");
	if (token == NULL)
		return 5;
	fclose(token);
	return 0;
}
