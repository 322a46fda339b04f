/*
 * Profiler that writes one log line per call to a logger named by loggerName, which defaults to
 * this class's name. The logger is resolved only in afterPropertiesSet, so loggerName must be set
 * before Spring calls it and profile must not run earlier.
 */
package jp.syvevik.adv.common.spring.aop.profiling.impl;

import jp.syvevik.adv.common.spring.aop.profiling.Profilable;
import jp.syvevik.adv.common.spring.aop.profiling.Profiler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class LoggerProfiler implements Profiler, InitializingBean {

    private Logger logger;

    private String loggerName = LoggerProfiler.class.getName();

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public void afterPropertiesSet() throws Exception {
        logger = LoggerFactory.getLogger(loggerName);
    }

    public void profile(Profilable profilable, long elapsed, Class<?> clazz, String method, Object[] args, Object r,
            Throwable t) {

        long timeout = profilable.timeout();
        StringBuilder sb = new StringBuilder();
        // An empty id falls back to the declaring class name, a dot and the method name.
        if (profilable.id() == null || profilable.id().equals("")) {
            sb.append(clazz.getName()).append(".").append(method);
        } else {
            sb.append(profilable.id());
        }
        sb.append("[");
        sb.append("succeed=").append(t == null);
        sb.append(",time=").append(elapsed);
        sb.append(",timeout=").append(timeout);
        sb.append("]");
        // Example: time=120 with timeout=100 logs at WARN; timeout 0 disables the check, so every
        // call logs at INFO.
        if (timeout > 0 && elapsed > timeout) {
            logger.warn(sb.toString());
        } else {
            logger.info(sb.toString());
        }
    }
}
