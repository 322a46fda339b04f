/*
 * Builds a Spring context from an inline XML string wired the way a caller would write it, then
 * calls one proxied bean. The assertions check caching, retry and profiling on that bean. The same
 * context then serves an XML-RPC call through the handler mapping and checks that a thread-scoped
 * bean gives one instance per thread. The context is closed in a finally.
 */
package jp.syvevik.adv.common.spring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.syvevik.adv.common.spring.aop.caching.annotation.Cacheable;
import jp.syvevik.adv.common.spring.aop.profiling.Profilable;
import jp.syvevik.adv.common.spring.aop.profiling.Profiler;
import jp.syvevik.adv.common.spring.aop.retry.Retriable;
import jp.syvevik.adv.common.spring.utils.rpc.SpringXmlRpcHandlerMapping;
import jp.syvevik.adv.common.spring.utils.rpc.annotation.XmlRpcClass;
import jp.syvevik.adv.common.spring.utils.rpc.annotation.XmlRpcMethod;

import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcRequestConfig;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.core.io.ByteArrayResource;

/** Spring AOP caching, profiling and retry with the XML a caller writes; thread scope and XML-RPC mapping. */
public class SpringTest {

    /**
     * Serializable, and the cache must hand out an instance different from the one it stored.
     */
    public static class Value implements Serializable {
        private static final long serialVersionUID = 1L;
        public final int n;

        public Value(int n) {
            this.n = n;
        }
    }

    public static class Service {
        private int computed;
        /**
         * The first two calls to flaky throw, and the third returns.
         */
        private int failures = 2;

        public int getComputed() {
            return computed;
        }

        @Cacheable(group = "values")
        public Value compute(int n) {
            // Counts only real executions, so a cache hit leaves it unchanged.
            computed++;
            return new Value(n * 10);
        }

        /**
         * With 3 attempts: the first call takes failures from 2 to 1 and throws, the second from 1
         * to 0 and throws, and the third sees 0 and returns done.
         */
        @Retriable(throwable = IllegalStateException.class, count = 3)
        public String flaky() {
            if (failures-- > 0) {
                throw new IllegalStateException("not yet");
            }
            return "done";
        }

        @Profilable(id = "slow")
        public int twice(int n) {
            return 2 * n;
        }
    }

    @XmlRpcClass
    public static class Calculator {
        @XmlRpcMethod
        public int twice(int n) {
            return 2 * n;
        }
    }

    public static class Recorder implements Profiler {
        /**
         * Static and synchronized because Spring creates the Recorder instance, and the test reads
         * the records from here.
         */
        public static final List<String> PROFILED = Collections.synchronizedList(new ArrayList<String>());

        public void profile(Profilable profilable, long time, Class<?> clazz, String method, Object[] args, Object r, Throwable t) {
            PROFILED.add(profilable.id() + ":" + method + "=" + r);
        }
    }

    /**
     * Has no state; only its identity matters to the thread-scope check.
     */
    public static class Counter {
    }

    /**
     * proxy-target-class="true" makes class-based proxies, so Service can be fetched and called by
     * its class without an interface. The thread scope is registered under the name "thread",
     * which the counter bean then uses.
     */
    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
            + " xmlns:aop=\"http://www.springframework.org/schema/aop\" xsi:schemaLocation=\""
            + "http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans-3.2.xsd "
            + "http://www.springframework.org/schema/aop http://www.springframework.org/schema/aop/spring-aop-3.2.xsd\">"
            + "<aop:aspectj-autoproxy proxy-target-class=\"true\"/>"
            + "<bean id=\"cache\" class=\"jp.syvevik.adv.common.spring.aop.caching.HierarchalCache\"/>"
            + "<bean class=\"jp.syvevik.adv.common.spring.aop.caching.CachingAspect\"><property name=\"cache\" ref=\"cache\"/></bean>"
            + "<bean class=\"jp.syvevik.adv.common.spring.aop.retry.RetriableAspect\"/>"
            + "<bean class=\"jp.syvevik.adv.common.spring.aop.profiling.ProfilingAspect\"><property name=\"profiler\">"
            + "<bean class=\"" + Recorder.class.getName() + "\"/></property></bean>"
            + "<bean id=\"rpc\" class=\"jp.syvevik.adv.common.spring.utils.rpc.SpringXmlRpcHandlerMapping\"/>"
            + "<bean class=\"org.springframework.beans.factory.config.CustomScopeConfigurer\"><property name=\"scopes\"><map>"
            + "<entry key=\"thread\"><bean class=\"jp.syvevik.adv.common.spring.utils.ThreadScope\"/></entry></map></property></bean>"
            + "<bean id=\"counter\" class=\"" + Counter.class.getName() + "\" scope=\"thread\"/>"
            + "<bean id=\"service\" class=\"" + Service.class.getName() + "\"/>"
            + "<bean class=\"" + Calculator.class.getName() + "\"/>"
            + "</beans>";

    @Test
    public void aspectsCacheRetryAndProfileAndUtilitiesWork() throws Exception {
        GenericXmlApplicationContext context = new GenericXmlApplicationContext();
        context.load(new ByteArrayResource(XML.getBytes("UTF-8")));
        // refresh must follow load; it creates the beans and applies the aspects.
        context.refresh();
        try {
            Service service = context.getBean("service", Service.class);

            // compute(4) executes (computed 1), the second compute(4) is a cache hit, and
            // compute(5) executes (computed 2).
            Value first = service.compute(4);
            Value again = service.compute(4);
            assertEquals(40, again.n);
            assertNotSame("a copy is handed out", first, again);
            service.compute(5);
            assertEquals(2, service.getComputed());

            assertEquals("done", service.flaky());

            Recorder.PROFILED.clear();
            assertEquals(6, service.twice(3));
            // Each record reads id:method=result, so the single call twice(3) gives slow:twice=6.
            assertEquals(Collections.singletonList("slow:twice=6"), Recorder.PROFILED);

            // XML-RPC: the annotated bean is registered under its default domain
            SpringXmlRpcHandlerMapping rpc = context.getBean("rpc", SpringXmlRpcHandlerMapping.class);
            // The handler is found by the class's simple name and the method name. The request
            // stub returns no config and supplies 21 as its only parameter.
            Object r = rpc.getHandler("Calculator.twice").execute(new XmlRpcRequest() {
                public XmlRpcRequestConfig getConfig() {
                    return null;
                }

                public String getMethodName() {
                    return "Calculator.twice";
                }

                public int getParameterCount() {
                    return 1;
                }

                public Object getParameter(int i) {
                    return 21;
                }
            });
            assertEquals(42, r);

            // thread scope: one instance per thread
            final Object mine = context.getBean("counter");
            assertSame(mine, context.getBean("counter"));
            final Object[] other = new Object[1];
            // The bean is fetched on a new thread; join makes its result visible here.
            Thread t = new Thread(() -> other[0] = context.getBean("counter"));
            t.start();
            t.join();
            assertNotSame(mine, other[0]);
        } finally {
            context.close();
        }
    }
}
