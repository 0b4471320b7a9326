/*
 * Validator that asks AdminClient to save its stored properties on the server and passes only when
 * the reply code is 0.
 */
package app.admin;

import com.elviro.common.Validator;

import java.util.Properties;

public class SaveAdminPropsAction implements Validator
{
	AdminClient admin;

	public SaveAdminPropsAction(AdminClient client)
	{
		admin = client;
	}

	public boolean check()
	{
		if (admin.processProperties((Properties) null) != 0) {
			return false;
		}
		else {
			return true;
		}
	}

}
