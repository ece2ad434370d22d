package flex.messaging.io.tcchunk;

import flex.messaging.io.SerializationException;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.ActionContext;
import flex.messaging.io.amf.Amf0Input;
import flex.messaging.io.amf.Amf0Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A command message: its name, transaction id, command object and arguments, in AMF0 (message
 * type 20) or behind a leading zero byte (type 17). A reply is written as type 20 with a null
 * command object, then the info object and the user argument, both in AMF3 when the context's
 * version is 3.
 */
public class TCCommand
{
    private TCMessage message;
    private String methodName;
    private Object trxID;
    private Object cmdData;
    private final List args = new ArrayList();
    private ASObject infoObj;
    private Object userArg;
    private boolean hasUserArg;

    public TCCommand()
    {
    }

    public TCCommand(TCMessage message)
    {
        this.message = message;
    }

    /**
     * Reads the command from its message; a value that is not AMF throws an IOException.
     */
    public void readMessage(ActionContext context) throws IOException
    {
        // Type 17 has one leading byte before the AMF0 values.
        int offset = message.getMsgID() == 17 ? 1 : 0;
        // Reads only getMsgLen() bytes, since the buffer array may be longer.
        ByteArrayInputStream bytes = new ByteArrayInputStream(message.getMsgBuffer(), offset, message.getMsgLen() - offset);
        Amf0Input in = new Amf0Input(bytes);
        // The first value must be a string or this throws ClassCastException.
        methodName = (String)in.readObject();
        trxID = in.readObject();
        // The command object and the arguments are optional and are read until the bytes run out.
        if (bytes.available() > 0)
            cmdData = in.readObject();
        while (bytes.available() > 0)
            args.add(in.readObject());
    }

    public String getMethodName()
    {
        return methodName;
    }

    public void setMethodName(String name)
    {
        methodName = name;
    }

    public Object getTrxID()
    {
        return trxID;
    }

    public void setTrxID(Integer id)
    {
        trxID = id;
    }

    public Object getCmdData()
    {
        return cmdData;
    }

    public int getNumArgs()
    {
        return args.size();
    }

    /**
     * The argument at the index, or null past the last one.
     */
    public Object getArg(int index)
    {
        // A negative index still throws.
        return index < args.size() ? args.get(index) : null;
    }

    /**
     * Starts the info object of a reply or status command.
     */
    public void setInfoObj(String level, String code, String description)
    {
        infoObj = new ASObject();
        infoObj.put("level", level);
        infoObj.put("code", code);
        infoObj.put("description", description);
    }

    public void setInfoProperty(String name, Object value)
    {
        // The info object can be built from properties alone, without level, code or description.
        if (infoObj == null)
            infoObj = new ASObject();
        infoObj.put(name, value);
    }

    public void setResponseSuccess()
    {
        methodName = "_result";
    }

    public void setResponseFailure()
    {
        methodName = "_error";
    }

    public void setUserArg(Object value)
    {
        userArg = value;
        // A null user argument is still written once set. Only an unset one is left out.
        hasUserArg = true;
    }

    /**
     * Writes the reply or status command as a message; a value that can't be written throws a
     * SerializationException.
     */
    public TCMessage getCommandResponse(ActionContext context)
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Amf0Output out = new Amf0Output(bytes);
        try
        {
            out.writeObject(methodName);
            // A reply with no transaction id is written with 0.
            out.writeObject(trxID == null ? new Integer(0) : trxID);
            out.writeObject(null);
            // Set after the name, transaction id and command object, so those three are always
            // AMF0.
            out.setAvmPlus(context.getVersion() == 3);
            // The info object is left out when never set.
            if (infoObj != null)
                out.writeObject(infoObj);
            if (hasUserArg)
                out.writeObject(userArg);
        }
        catch (IOException e)
        {
            SerializationException se = new SerializationException();
            se.setMessage(10308);
            se.setRootCause(e);
            throw se;
        }
        TCMessage response = new TCMessage();
        // Always type 20, even for a command that was read as type 17.
        response.setMsgID(20);
        response.write(bytes.toByteArray());
        return response;
    }

    public String toString()
    {
        return "TCCommand " + methodName + ", transaction " + trxID + ", command object " + cmdData + ", arguments " + args;
    }
}
