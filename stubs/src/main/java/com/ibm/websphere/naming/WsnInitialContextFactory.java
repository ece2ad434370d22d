// Stand-in for WebSphere's naming (com.ibm.websphere.naming), which no public repository serves:
// the initial context factory named by java.naming.factory.initial. Its context hands the
// stand-in WorkManager for each name under "wm/", where WebSphere binds its work managers (for
// example wm/default), and knows no other name.
package com.ibm.websphere.naming;

import com.ibm.websphere.asynchbeans.WorkManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;

/**
 * Makes the naming context in which the WebSphere RTMP servers look up their work manager.
 */
public class WsnInitialContextFactory implements InitialContextFactory
{
    public Context getInitialContext(Hashtable environment)
    {
        return (Context)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Context.class}, new InvocationHandler()
        {
            public Object invoke(Object proxy, Method method, Object[] args) throws NameNotFoundException
            {
                // Other Context methods return null here; WebSphere's context implements them.
                if (!method.getName().equals("lookup"))
                    return null;
                if (String.valueOf(args[0]).startsWith("wm/"))
                    return new WorkManager();
                throw new NameNotFoundException(String.valueOf(args[0]));
            }
        });
    }
}
