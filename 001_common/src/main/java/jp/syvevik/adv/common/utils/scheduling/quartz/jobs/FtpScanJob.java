package jp.syvevik.adv.common.utils.scheduling.quartz.jobs;

import java.io.File;

import jp.syvevik.adv.common.net.ftp.FtpConfig;
import jp.syvevik.adv.common.net.ftp.FtpConnector;

import org.apache.commons.lang.ArrayUtils;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerContext;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz job that downloads remote files into a local path and, if the listener agrees, deletes
 * them on the ftp site; each failure is rethrown with refire set to false.
 */
public class FtpScanJob implements Job {

	private static final Logger LOGGER = LoggerFactory.getLogger(FtpScanJob.class);

	// config key is looked up in job data map, listener key in scheduler context - start
	public static final String CONFIG_KEY = "CONFIG_KEY";
	public static final String LISTENER_KEY = "LISTENER_KEY";
	// config key is looked up in job data map, listener key in scheduler context - end

	// keys in job detail data map - start
	public static final String LOCAL_PATH_KEY = "LOCAL_PATH_KEY";
	public static final String REMOTE_FILE_KEY = "REMOTE_FILE_KEY";
	// keys in job detail data map - end

	public void execute(JobExecutionContext context) throws JobExecutionException {
		SchedulerContext sc = null;
		try {
			sc = context.getScheduler().getContext();
		} catch (SchedulerException e) {
			throw new JobExecutionException("failed to get scheduler context", e, false);
		}
		// The listener lives in the scheduler context rather than the job data map, so one
		// instance serves every trigger of this job.
		FtpScanListener listener = (FtpScanListener) sc.get(LISTENER_KEY);
		if (listener == null) {
			throw new JobExecutionException("failed to get ftp scan listener in scheduler context by key: " + LISTENER_KEY, false);
		}
		FtpConnector ftp = null;
		try {
			// load parameters
			FtpConfig config = (FtpConfig) context.getMergedJobDataMap().get(CONFIG_KEY);
			String localPath = (String) context.getMergedJobDataMap().get(LOCAL_PATH_KEY);
			String remoteFile = (String) context.getMergedJobDataMap().get(REMOTE_FILE_KEY);
			// A false return skips the run before any connection is opened, so nothing is
			// downloaded or deleted.
			if (!listener.beforeScan(config, remoteFile, localPath)) {
				LOGGER.info("current scan was skipped");
				return;
			}
			// transfer
			ftp = new FtpConnector(true);
			ftp.connect(config);
			File[] files = ftp.download(new File(localPath), remoteFile);
			// Deletion only follows a true afterScan, so downloaded files stay on the server
			// unless the listener confirms them.
			if (listener.afterScan(files)) {
				String[] deleted = ftp.delete(remoteFile);
				LOGGER.info("the following files were deleted: {}", ArrayUtils.toString(deleted));
			}
		} catch (Exception e) {
			throw new JobExecutionException("failed to scan", e, false);
		} finally {
			// ftp stays null when beforeScan skips the run, so disconnect is called only after an
			// FtpConnector was created.
			if (ftp != null) {
				ftp.disconnect();
			}
		}
	}
}
