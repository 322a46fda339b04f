package jp.syvevik.adv.common.utils.scheduling.quartz.jobs;

import java.io.File;

import jp.syvevik.adv.common.net.ftp.FtpConfig;

/**
 * Callback pair framing each FtpScanJob run; it is looked up in the scheduler context under
 * FtpScanJob.LISTENER_KEY.
 */
public interface FtpScanListener {

	/**
	 * this method will be called before each scan
	 * @param config ftp config
	 * @param remoteFile remote ftp file name
	 * @param localPath local file system path
	 * @return whether to continue
	 */
	public boolean beforeScan(FtpConfig config, String remoteFile, String localPath);

	/**
	 * this method will be called after each scan
	 * @param files files downloaded
	 * @return whether to delete files on ftp site
	 */
	public boolean afterScan(File[] files);
}
