/*
 * Wraps an AspectJ ProceedingJoinPoint and forwards every call to it unchanged. A subclass can
 * override one method, such as proceed or getArgs, while all other calls keep the wrapped join
 * point's behavior. No state is added beyond the wrapped reference, so a wrapper and its target
 * always report the same signature, target and arguments unless overridden.
 */
package jp.syvevik.adv.common.spring.aop;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.SourceLocation;
import org.aspectj.runtime.internal.AroundClosure;

public class DelegatedProceedingJoinPoint implements ProceedingJoinPoint {
    /**
     * The wrapped join point; every method here delegates to it, so a null value makes each call
     * fail with a NullPointerException.
     */
    protected final ProceedingJoinPoint target;

    public DelegatedProceedingJoinPoint(ProceedingJoinPoint target) {
        this.target = target;
    }

    @Override
    public Object proceed() throws Throwable {
        return target.proceed();
    }

    @Override
    public Object proceed(Object[] args) throws Throwable {
        return target.proceed(args);
    }

    @Override
    public void set$AroundClosure(AroundClosure arc) {
        target.set$AroundClosure(arc);
    }

    @Override
    public Object[] getArgs() {
        return target.getArgs();
    }

    @Override
    public String getKind() {
        return target.getKind();
    }

    @Override
    public Signature getSignature() {
        return target.getSignature();
    }

    @Override
    public SourceLocation getSourceLocation() {
        return target.getSourceLocation();
    }

    @Override
    public JoinPoint.StaticPart getStaticPart() {
        return target.getStaticPart();
    }

    @Override
    public Object getTarget() {
        return target.getTarget();
    }

    @Override
    public Object getThis() {
        return target.getThis();
    }

    @Override
    public String toLongString() {
        return target.toLongString();
    }

    @Override
    public String toShortString() {
        return target.toShortString();
    }

}
