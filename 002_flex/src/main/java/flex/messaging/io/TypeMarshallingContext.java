package flex.messaging.io;

import flex.messaging.io.amf.translator.ASTranslator;

/**
 * The TypeMarshaller of the current thread, which converts values read from the client to
 * the types of the properties they are set on.
 */
public class TypeMarshallingContext
{
    private static final ThreadLocal marshallers = new ThreadLocal();

    public static void setTypeMarshaller(TypeMarshaller marshaller)
    {
        // Setting null brings back the ASTranslator default.
        marshallers.set(marshaller);
    }

    /**
     * The thread's marshaller, or an ASTranslator when none was set.
     */
    public static TypeMarshaller getTypeMarshaller()
    {
        TypeMarshaller marshaller = (TypeMarshaller)marshallers.get();
        // With no marshaller set, each call gets a fresh ASTranslator and nothing is stored on the
        // thread.
        return marshaller != null ? marshaller : new ASTranslator();
    }
}
