package flex.data;

import flex.messaging.messages.Message;

/**
 * One change (create, update or delete) handed to an assembler's sync method. The assembler
 * applies it and calls success, or fail when it can't; a change it leaves alone is dropped.
 */
public interface ChangeObject
{
    boolean isCreate();

    boolean isUpdate();

    boolean isDelete();

    Object getNewVersion();

    void setNewVersion(Object newVersion);

    Object getPreviousVersion();

    String[] getChangedPropertyNames();

    void success();

    void fail(String message);

    Message getMessage();
}
