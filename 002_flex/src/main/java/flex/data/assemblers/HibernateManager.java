package flex.data.assemblers;

import org.hibernate.FlushMode;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The session factory of a Hibernate configuration, shared by the Hibernate destinations that
 * name the same configuration file. Each operation opens a session of its own. A write session
 * runs in a Hibernate transaction, committed by commitSession; Hibernate's configured
 * transaction factory makes it a JDBC transaction or joins it to the data service's JTA
 * transaction. A read session never flushes, and runs in a transaction only when the
 * destinations use transactions.
 */
public class HibernateManager
{
    /**
     * Built once per manager and shared, since building a SessionFactory is costly and opening
     * sessions is not.
     */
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
        // A read session never writes its changes to the database, even when its transaction
        // commits.
        if (!write)
            session.setFlushMode(FlushMode.NEVER);
        // A read session gets a transaction only when useTransactions is set. Commit and rollback
        // then act on it.
        if (write || useTransactions)
            session.beginTransaction();
        return session;
    }

    /**
     * Commits the session's transaction, which flushes the changes of a write session.
     */
    public void commitSession(Session session, boolean write)
    {
        // Only an active transaction is committed, so a read session without one does nothing
        // here. The write flag does not change the outcome.
        if (session.getTransaction().isActive())
            session.getTransaction().commit();
    }

    /**
     * Drops the changes of the session's transaction.
     */
    public void rollbackSession(Session session)
    {
        // An inactive transaction, whether committed or never begun, is left alone, so calling
        // this after a commit does nothing.
        if (session.getTransaction().isActive())
            session.getTransaction().rollback();
    }

    /**
     * Closes the session; a transaction it left open is rolled back.
     */
    public void closeSession(Session session, boolean write)
    {
        // Closing a session that is already closed does nothing.
        if (!session.isOpen())
            return;
        try
        {
            // After a commit the transaction is no longer active, so only uncommitted work is
            // dropped.
            rollbackSession(session);
        }
        finally
        {
            // The session is closed even if the rollback throws.
            session.close();
        }
    }
}
