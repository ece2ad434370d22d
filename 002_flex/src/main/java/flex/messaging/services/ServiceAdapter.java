package flex.messaging.services;

import flex.management.BaseControl;
import flex.messaging.Destination;
import flex.messaging.config.ConfigMap;
import flex.messaging.config.ConfigurationException;
import flex.messaging.messages.Message;

/**
 * Does the work of a destination: the service hands it each message with invoke.
 */
public abstract class ServiceAdapter
{
    private String id;
    private Destination destination;
    private boolean managed;
    private BaseControl control;
    private boolean valid;
    private boolean started;

    public ServiceAdapter(boolean enableManagement)
    {
        managed = enableManagement;
    }

    public void initialize(String id, ConfigMap properties)
    {
        this.id = id;
    }

    public String getId()
    {
        return id;
    }

    /**
     * An adapter needs a destination (code 10011).
     */
    protected void validate()
    {
        // Checked once; after success later calls return at once.
        if (valid)
            return;
        if (destination == null)
        {
            ConfigurationException ce = new ConfigurationException();
            ce.setMessage(10011, new Object[] {id});
            throw ce;
        }
        valid = true;
    }

    public boolean isValid()
    {
        return valid;
    }

    public void start()
    {
        if (started)
            return;
        // Without a destination, start fails with code 10011 and the adapter stays not started.
        validate();
        // After validation, so setupAdapterControl always receives a non-null destination.
        if (managed)
            setupAdapterControl(destination);
        started = true;
    }

    public void stop()
    {
        // Runs even when not started; the control is unregistered but the reference is kept.
        if (control != null)
            control.unregister();
        started = false;
    }

    public boolean isStarted()
    {
        return started;
    }

    public Destination getDestination()
    {
        return destination;
    }

    /**
     * Makes this the adapter of the destination.
     */
    public void setDestination(Destination destination)
    {
        this.destination = destination;
        destination.setAdapter(this);
    }

    /**
     * Called by MessageService.serviceMessage with each message for the destination; the result
     * goes back to the service's caller.
     */
    public abstract Object invoke(Message message);

    /**
     * The state a clustered peer asks for; adapters that keep none give null.
     */
    public Object getAdapterState()
    {
        return null;
    }

    /**
     * Takes the state a clustered peer sent; adapters that keep none ignore it.
     */
    public void setAdapterState(Object state)
    {
    }

    public boolean isManaged()
    {
        return managed;
    }

    public BaseControl getControl()
    {
        return control;
    }

    public void setControl(BaseControl control)
    {
        this.control = control;
    }

    /**
     * The category this adapter's log output uses.
     */
    protected abstract String getLogCategory();

    /**
     * Creates and registers the adapter's management control; called at start when the
     * adapter is managed.
     */
    protected abstract void setupAdapterControl(Destination destination);
}
