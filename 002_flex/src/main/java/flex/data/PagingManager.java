package flex.data;

import flex.data.messages.SequencedMessage;
import flex.messaging.messages.Message;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Cuts a page out of a result: page "pageIndex" (header, default 0) of "pageSize" items
 * (header, default the destination's configured page size).
 */
public class PagingManager
{
    private final SequenceManager sequenceManager;
    private final int pageSize;

    public PagingManager(SequenceManager sequenceManager, int pageSize)
    {
        this.sequenceManager = sequenceManager;
        this.pageSize = pageSize;
    }

    /**
     * A SequencedMessage whose body is the List of the page's elements.
     */
    public SequencedMessage getPagedMessage(Message incomingMessage, Collection all)
    {
        // Both headers must be Integer; any other class fails the cast.
        Integer sizeHeader = (Integer)incomingMessage.getHeader("pageSize");
        Integer indexHeader = (Integer)incomingMessage.getHeader("pageIndex");
        // A missing, zero or negative page size falls back to the configured one.
        int size = sizeHeader != null && sizeHeader.intValue() > 0 ? sizeHeader.intValue() : pageSize;
        int index = indexHeader == null ? 0 : indexHeader.intValue();
        // Other collections are copied so they can be indexed, in iterator order.
        List list = all instanceof List ? (List)all : new ArrayList(all);
        // For 25 items with size 10, index 2 gives items 20 to 25 (5 items), and index 3 clamps to
        // an empty page.
        int start = Math.min(index * size, list.size());
        int end = Math.min(start + size, list.size());
        SequencedMessage ack = new SequencedMessage();
        // Copied, so the body doesn't hold a view of the caller's list.
        ack.setBody(new ArrayList(list.subList(start, end)));
        return ack;
    }
}
