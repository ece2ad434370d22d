package flex.data.assemblers;

import flex.messaging.io.BeanProxy;

import org.hibernate.proxy.HibernateProxy;

/**
 * A BeanProxy for Hibernate's lazy entity proxies: the properties are those of the entity the
 * proxy stands for, which is loaded when it is first read.
 */
public class HibernatePropertyProxy extends BeanProxy
{
    /**
     * No-argument form; the default instance is not set here.
     */
    public HibernatePropertyProxy()
    {
    }

    public HibernatePropertyProxy(Object defaultInstance)
    {
        super(defaultInstance);
    }

    /**
     * The base class unwraps first, so a Hibernate proxy inside another wrapper is still reached;
     * getImplementation loads the entity if it is not yet loaded.
     */
    protected Object unwrap(Object instance)
    {
        instance = super.unwrap(instance);
        if (instance instanceof HibernateProxy)
            return ((HibernateProxy)instance).getHibernateLazyInitializer().getImplementation();
        return instance;
    }
}
