package flex.data.assemblers;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.FlushMode;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The session factory of a Hibernate configuration, shared by the Hibernate destinations that
 * name the same configuration file. Each operation opens a session of its own: a read session
 * never flushes; a write session runs in a Hibernate transaction when the destination uses
 * transactions (it joins the data service's JTA transaction when Hibernate is configured for
 * JTA), otherwise its changes are flushed and committed on its connection.
 */
public class HibernateManager
{
    final SessionFactory sessionFactory;
    private final boolean useTransactions;

    public HibernateManager(Configuration configuration, boolean useTransactions)
    {
        this.sessionFactory = configuration.buildSessionFactory();
        this.useTransactions = useTransactions;
    }

    public Session getSession(boolean write)
    {
        Session session = sessionFactory.openSession();
        if (!write)
            session.setFlushMode(FlushMode.NEVER);
        else if (useTransactions)
            session.beginTransaction();
        return session;
    }

    /**
     * Makes the changes of a write session last; a read session has none.
     */
    public void commitSession(Session session, boolean write)
    {
        if (!write)
            return;
        if (session.getTransaction().isActive())
        {
            session.getTransaction().commit();
            return;
        }
        session.flush();
        try
        {
            Connection c = session.connection();
            if (!c.getAutoCommit())
                c.commit();
        }
        catch (SQLException e)
        {
            throw new HibernateException("Can't commit the session's changes", e);
        }
    }

    /**
     * Drops the uncommitted changes of a session.
     */
    public void rollbackSession(Session session)
    {
        if (session.getTransaction().isActive())
        {
            session.getTransaction().rollback();
            return;
        }
        session.clear();
        try
        {
            Connection c = session.connection();
            if (!c.getAutoCommit())
                c.rollback();
        }
        catch (SQLException e)
        {
            throw new HibernateException("Can't roll back the session's changes", e);
        }
    }

    /**
     * Closes the session; a transaction it left open is rolled back.
     */
    public void closeSession(Session session, boolean write)
    {
        if (!session.isOpen())
            return;
        try
        {
            if (write && session.getTransaction().isActive())
                session.getTransaction().rollback();
        }
        finally
        {
            session.close();
        }
    }
}
