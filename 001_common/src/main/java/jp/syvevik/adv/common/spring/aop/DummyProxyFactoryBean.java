/*
 * Spring ProxyFactoryBean whose proxy never reaches a real target. afterPropertiesSet adds an
 * interceptor that answers every call with the default value of the method's return type, logging
 * each call when verbose is set.
 */
package jp.syvevik.adv.common.spring.aop;

import jp.syvevik.adv.common.utils.ObjectUtils;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.framework.ProxyFactoryBean;
import org.springframework.beans.factory.InitializingBean;

public class DummyProxyFactoryBean extends ProxyFactoryBean implements InitializingBean {
    private static final Logger LOGGER = LoggerFactory.getLogger(DummyProxyFactoryBean.class);

    private static final long serialVersionUID = -4473140042189488457L;

    private boolean verbose;

    /**
     * Spring calls this once the properties are set; each extra call would append another
     * interceptor.
     */
    public void afterPropertiesSet() throws Exception {
        addAdvice(new Interceptor());
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    protected class Interceptor implements MethodInterceptor {
        @Override
        public Object invoke(MethodInvocation mi) throws Throwable {
            if (isVerbose()) {
                LOGGER.info("invoking method: {}", mi.getMethod());
            }

            // mi.proceed() is never called, so no target method or later advice runs.
            return ObjectUtils.getDefaultValue(mi.getMethod().getReturnType());
        }
    }
}
