/*
 * Declares settings for rate limiting: download and upload limits, window length, current and peak
 * rate, interval, timeout and burst, with reset and addBytes for counting traffic.
 */
package app.net3;

public interface RateSettings {
	void reset();
	void setDownloadLimit(long downloadLimit);
	long getDownloadLimit();
	void setUploadLimit(long uploadLimit);
	void setWindowMillis(long windowMillis);
	long getWindowMillis();
	void setCurrentRate(long currentRate);
	void setPeakRate(long peakRate);
	long getUploadLimit();
	void setInterval(long interval);
	void setTimeout(long timeout);
	long getPeakRate();

	void setBurst(long burst);

	void addBytes(int bytes);
}
