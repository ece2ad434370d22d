/*
 * Persists a destination's messages as Java-serialized objects in files inside one directory, plus
 * a single map file from message id to the list of clients given each message. Store calls only
 * hand a Runnable to a cached worker pool and return, so writes finish later on daemon threads and
 * their failures never reach the caller. Message reads scan every file in the directory on the
 * calling thread, skipping the map file, and queue any timed-out messages they meet for removal. A
 * consolidator, first scheduled by initStore and rescheduled by writers once its future is done,
 * repacks live messages into size-capped files and deletes the files it read. Reading and
 * rewriting the map's contents go through one shared write lock, and initStore must run before any
 * other call, since it sets the directory, size cap and executors.
 */
package flex.messaging.durability;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.ScheduledExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadFactory;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.locks.Lock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.ReentrantReadWriteLock;

import flex.messaging.MessageDestination;
import flex.messaging.MessageException;
import flex.messaging.config.ConfigurationException;
import flex.messaging.messages.Message;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The FileStoreManager persists messages as serialized objects in files placed in a directory per
 * destination below the flex write path (in <em>message_store</em>, or in the file-store-root
 * declared in the server settings).
 * <br /><br />
 * Message files are indexed by the time they were last modified, which is set to the timestamp of
 * the last message written to them. Writes and deletes are handed to a cached worker pool, and a
 * scheduled consolidator periodically repacks the messages that have not timed out into new files,
 * starting a new file once max-file-size (a number suffixed by 'k', 'K', 'm' or 'M') is reached.
 * <br /><br />
 * A separate <em>message_map</em> file holds a HashMap whose key is the message id and whose value
 * is the list of the clients receiving this message.
 */

public class FileStoreManager implements StoreManager 
{
    /**
     * Per-destination directory, the write path joined with the store root and then the
     * destination id, set by initStore; every file in it except the map file is read as a stream
     * of serialized Message objects.
     */
    private File messageStoreDir;

    // threads for write/delete messages in the queue
    private ExecutorService writerService;
    
    // threads for consolidating persisted messages
    private ScheduledExecutorService consolidatorService;
    // future of the last scheduled consolidator run
    private Future consolidatorFuture;
    // consolidator thread
    private MessageConsolidator consolidator;
    // period of consolidation
    private long consolidatePeriod = 1;        // 60 second wait before consolidate starts
    /**
     * Together with consolidatePeriod this gives the initial delay, the delay between periodic
     * runs, and the delay of the one-shot runs that writers schedule.
     */
    private TimeUnit consolidatePeriodUnits = TimeUnit.MINUTES;
    // for message map writes
    private ReentrantReadWriteLock messageMapLock = new ReentrantReadWriteLock();
    /**
     * Only the write half of the lock is used, by the map reader as well, so map reads and
     * read-modify-write cycles run one at a time within this instance.
     */
    private Lock messageMapWriteLock = messageMapLock.writeLock();    

    // Default directory under the flex.write.path in the web app where message files are stored
    public static final String DURABLE_PATH_ELEMENT = "file-store-root";
    public static final String DEFAULT_STORE_DIR = "message_store";
    public static final String MAX_FILE_SIZE_ELEMENT = "max-file-size";
    public static final String DEFAULT_MAX_SIZE = "200K";
    /**
     * Byte size after which BatchedMessageWriter starts a new file, derived from the max-file-size
     * setting by getMaxFileSize.
     */
    private long maxFileSize;

    // thread names for workers
    private static final String WORKER_NAME = "DurableFileStore-Worker";

    /*
     *  Name of the file holding the map of message ids to client ids.
     */
    public static final String DEFAULT_MESSAGE_MAP = "message_map";

    /**
     * Must run once before any store or read call. The directory and size are resolved first so
     * the consolidator, whose first run comes one period later, finds them set; the fixed-delay
     * task then repeats with a one-minute gap between the end of one run and the start of the
     * next.
     */
    public void initStore(MessageDestination destination) {
        getMessageStoreDirectory(destination);
        getMaxFileSize(destination);

        // Create the writer service
        ThreadFactory tf = new FileStoreWorkerFactory();
        // A cached pool creates threads as tasks arrive, so concurrent store calls may run their
        // writes in parallel and in no guaranteed order.
        this.writerService = Executors.newCachedThreadPool(tf);
        // One thread, so consolidator runs never overlap each other, though they can overlap
        // writer tasks.
        this.consolidatorService = Executors.newSingleThreadScheduledExecutor(tf);
        this.consolidator = new MessageConsolidator();
        this.consolidatorFuture = consolidatorService.scheduleWithFixedDelay(this.consolidator, 
            consolidatePeriod, 
            consolidatePeriod, 
            this.consolidatePeriodUnits);
    }

    /**
     * Queues a read-modify-write of the map file that appends clientId to messageId's list; a null
     * clientId makes the task do nothing.
     */
    public void storeMessageMap(String messageId, Object clientId) {
        writerService.execute(new MessageMapWriter(messageId, clientId));
    }

    /**
     * Queues a merge of the whole given map into the stored one; a null or empty map is ignored by
     * the task.
     */
    public void storeMessageMap (Map messageMap) {
        writerService.execute(new BatchedMessageMapWriter(messageMap));
    }

    /**
     * Queues a write of the message to a file named after its id, replacing any file of that name.
     */
    public void storeMessage(Message m) {
        writerService.execute(new MessageWriter(m));
    }

    /**
     * Queues the list to be written in order into one or more .con files capped by maxFileSize; an
     * empty list writes nothing.
     */
    public void storeMessages(List messages) {
        writerService.execute(new BatchedMessageWriter(messages));
    }

    /**
     * Scans every message file, reading each until the id matches or the stream ends, and keeps
     * the last live copy found. The outer loop does not stop at a match, so if several files hold
     * the id a later live copy replaces an earlier one, and each timed-out copy is queued for
     * removal. Returns null when no live copy exists.
     */
    public Message getMessage(String messageId) {
        Message m = null;
        Message message = null;
        List lazyTimeOuts = new ArrayList();
        try {
            // The platform gives no order for listFiles, so which duplicate wins depends on the
            // listing; if the directory has vanished, listFiles returns null and the resulting
            // exception is rethrown as MessageException.
            File[] messageFiles = messageStoreDir.listFiles();
            for (int i = 0; i < messageFiles.length; i++) {
                File msgFile = messageFiles[i];
                FileInputStream fis = null;
                ObjectInputStream ois = null;

                // the message map holds no messages
                if (msgFile.getName().endsWith(DEFAULT_MESSAGE_MAP)) {
                    continue;
                }

                try {
                    fis = new FileInputStream(msgFile);
                    ois = new ObjectInputStream(fis);

                    try {
                        while (true) {
                            // An object that is not a Message, or whose class cannot be loaded,
                            // fails here and aborts the whole lookup with a MessageException.
                            m = (Message)ois.readObject();
                            if (m.getMessageId().equals(messageId)) {
                                if (!MessageCache.isMessageTimedOut(m)) {
                                    message = m;
                                }
                                else {
                                    lazyTimeOuts.add(m);
                                }
                                // Ends reading this file only; the for loop goes on to the next
                                // file.
                                break;
                            }
                        }
                    }
                    catch (EOFException eof) {
                        // legal, keep going
                    }
                }
                catch (EOFException eof) {
                    // A file too short to hold a stream header raises EOFException here and is
                    // skipped.
                    continue;
                }
                finally {
                    closeInputStreams(fis, ois);
                }
            }
        }
        catch (Exception ioe) {
            throw new MessageException("Unable to retrieve message from file storage", ioe);
        }

        if (lazyTimeOuts.size() > 0) {
            // Removal runs on a worker so the caller does not wait for the directory rescans
            // deleteMessage performs; the returned result already excludes these messages.
            writerService.execute(new MessageRemover(lazyTimeOuts));
        }

        return message;
    }

    /**
     * Both bounds at zero: every live message with a positive timestamp, from every file.
     */
    public List getMessages() {
        return getMessagesBetweenTimes(0, 0);
    }

    /**
     * Live messages stamped strictly after timestamp, with no upper bound.
     */
    public List getMessages(long timestamp) {
        return getMessagesBetweenTimes(timestamp, 0);
    }

    /**
     * Collects live messages whose timestamp lies strictly between afterTime and beforeTime, where
     * a beforeTime of zero or less means no upper bound. Example: with afterTime 1000 and
     * beforeTime 2000, stamps 1000 and 2000 are left out and 1500 is kept; with beforeTime 0, 2500
     * is kept too. Timed-out messages are queued for removal whatever their stamp, but only from
     * files the time filter lets through.
     */
    public List getMessagesBetweenTimes(long afterTime, long beforeTime) {
        List messages = new ArrayList();
        List lazyTimeOuts = new ArrayList();
        try {
            File[] messageFiles = messageStoreDir.listFiles();
            for (int i = 0; i < messageFiles.length; i++) {
                File msgFile = messageFiles[i];
                if (msgFile.getName().endsWith(DEFAULT_MESSAGE_MAP)) {
                    continue;
                }

                // Writers set a file's modification time to the timestamp of the last message they
                // wrote to it; files whose time is below afterTime are not opened at all.
                if (msgFile.lastModified() >= afterTime) {
                    FileInputStream fis = null;
                    ObjectInputStream ois = null;

                    try {
                        fis = new FileInputStream(msgFile);
                        ois = new ObjectInputStream(fis);
                        try {
                            while (true) {
                                Message m = (Message)ois.readObject();

                                if (MessageCache.isMessageTimedOut(m)) {
                                    lazyTimeOuts.add(m);
                                }
                                else {
                                    if ((m.getTimestamp() > afterTime &&
                                        (beforeTime <= 0 || (beforeTime > 0 && m.getTimestamp() < beforeTime)))
                                        ) {
                                        messages.add(m);
                                    }
                                }
                            }
                        }
                        catch (EOFException eof) {
                            // legal, keep going
                        }
                    }
                    catch (EOFException eof) {
                        // An empty file or one too short for a stream header is skipped, as in
                        // getMessage.
                        continue;
                    }
                    finally {
                        closeInputStreams(fis, ois);
                    }
                }
            }
        }
        catch (Exception e) {
            throw new MessageException("Unable to retrieve message from file storage", e);
        }

        if (lazyTimeOuts.size() > 0) {
            writerService.execute(new MessageRemover(lazyTimeOuts));
        }

        return messages;
    }

    /*
     * Returns the stored client lists for the given messages, or null if none of them is in the message map.
     */
    public Map getMessageMap(List messages) {
        // Reads the whole stored map under the shared lock and copies out only the entries for the
        // given messages' ids. Returns null, not an empty map, also when the map file is missing
        // or holds an empty stream.
        HashMap retrievedMessageMap = null;

        File msgFile = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            msgFile = new File(messageStoreDir, DEFAULT_MESSAGE_MAP);
            if (msgFile.exists()) {
                try {
                    // Held while reading so a map writer in this instance cannot be halfway
                    // through rewriting the file.
                    messageMapWriteLock.lock();

                    fis = new FileInputStream(msgFile);
                    ois = new ObjectInputStream(fis);

                    HashMap storedMessageMap = (HashMap)ois.readObject();
                    for (int i = 0; i < messages.size(); i++) {
                        Message message = (Message)messages.get(i);
                        String messageId = message.getMessageId();

                        if (storedMessageMap.containsKey(messageId)) {
                            if (retrievedMessageMap == null) {
                                retrievedMessageMap = new HashMap();
                            }

                            retrievedMessageMap.put(messageId, storedMessageMap.get(messageId));
                        }
                    }
                }
                catch (EOFException eof) {
                    // legal, keep going
                }
                finally {
                    messageMapWriteLock.unlock();
                }
            }
        }
        catch (Exception ioe) {
            throw new MessageException("Unable to retrieve message map from file storage", ioe);
        }

        finally {
            // Streams are closed after the lock is released; failures to close are swallowed.
            closeInputStreams(fis, ois);
        }

        return retrievedMessageMap;
    }

    /*
     * Removes the message from the file it is stored in; the remaining messages of that file are
     * written out again as a batch. Used by MessageRemover for messages that have timed out.
     */
    public void deleteMessage(Message m) {
        // Stops at the first file holding the id; copies in other files are left alone. Any file
        // that fails to open or read aborts the scan with a MessageException.
        try {
            File[] messageFiles = messageStoreDir.listFiles();
            for (int i = 0; i < messageFiles.length; i++) {
                boolean foundMessage = false;
                File msgFile = messageFiles[i];
                List messagesRead = new ArrayList();

                FileInputStream fis = new FileInputStream(msgFile);
                ObjectInputStream ois = new ObjectInputStream(fis);

                try {
                    if (msgFile.getName().endsWith(DEFAULT_MESSAGE_MAP)) {
                        // the message map holds no messages
                        continue;
                    }

                    try {
                        while (true) {
                            Message message = (Message)ois.readObject();
                            // Every copy of the id inside this file is dropped, not just the
                            // first.
                            if (message.getMessageId().equals(m.getMessageId())) {
                                // deleted! keep going.
                                foundMessage = true;
                            }
                            else {
                                messagesRead.add(message);
                            }
                        }
                    }
                    catch (EOFException eof) {
                        closeInputStreams(fis, ois);

                        if (foundMessage) {
                            if (messagesRead.size() == 0) {
                                // The file held nothing but the removed message, so it is simply
                                // deleted.
                                msgFile.delete();
                            } else {
                                // Survivors are written to new .con files synchronously on this
                                // thread before the old file is deleted, so an interruption
                                // between the two leaves both copies on disk rather than none.
                                BatchedMessageWriter batchedWriter = new BatchedMessageWriter(messagesRead);
                                batchedWriter.writeMessageBatch();
                                msgFile.delete();
                            }

                            // Only reached when the id was found; otherwise the catch ends and the
                            // loop tries the next file.
                            break;
                        } 
                    }
                }
                finally {
                    closeInputStreams(fis, ois);
                }
            }
        }
        catch (Exception ioe) {
            throw new MessageException("Unable to delete message from file storage", ioe);
        }
    }

    /**
     * Builds the path by plain string concatenation with no separator added, so the write path
     * must end in one: for a write path W/ and no configured root it yields W/message_store, with
     * the destination id below it. mkdir makes only the last level, so the parents must already
     * exist.
     */
    private void getMessageStoreDirectory(MessageDestination destination) {
        String fileStoreRoot = destination.getServerSettings().getFileStoreRoot();
        String fileStorePath = destination.getService().getMessageBroker().getFlexWritePath();

        // Without a write path there is nowhere to store files, so setup fails with a
        // ConfigurationException.
        if (fileStorePath == null) {
            ConfigurationException cx = new ConfigurationException();
            cx.setMessage(11105);
            throw cx;
        }

        if (fileStoreRoot == null) {
            fileStorePath = new StringBuffer().append(fileStorePath).append(DEFAULT_STORE_DIR).toString();
        } else {
            fileStorePath = new StringBuffer().append(fileStorePath).append(fileStoreRoot).toString();
        }

        messageStoreDir = new File(fileStorePath);

        if (!messageStoreDir.exists()) {
            messageStoreDir.mkdir();
        }

        // Each destination gets its own subdirectory named by its id, keeping destinations'
        // message files and maps apart.
        messageStoreDir = new File(messageStoreDir, destination.getId());
        if (!messageStoreDir.exists()) {
            messageStoreDir.mkdir();
        }
    }

    /**
     * Parses the setting as an integer with an optional k/K (×1024) or m/M (×1024000) suffix.
     * Examples: '200K' gives 200 × 1024 = 204800 bytes, '2M' gives 2 × 1024000 = 2048000, '500'
     * gives 500. If the number does not parse, value stays 200 and the multiplier becomes 1024, so
     * a bad setting falls back to 204800, the same as the 200K default.
     */
    private void getMaxFileSize(MessageDestination destination) {
        String s = destination.getServerSettings().getMaxFileSize();
        int multiplier = 1;
        int value = 200;

        if (s.endsWith("k") || s.endsWith("K")) {
            s = s.substring(0, s.length() - 1);
            multiplier = 1024;
        }
        else if (s.endsWith("m") || s.endsWith("M")) {
            s = s.substring(0, s.length() - 1);
            multiplier = 1024000;
        }

        try {
            value = Integer.parseInt(s);
        }
        catch (Exception ex) {
            multiplier = 1024;
        }

        this.maxFileSize = value * multiplier;
    }

    /**
     * Resolves name inside the store directory and refuses it with an IOException unless its
     * canonical parent is the canonical store directory, so ids such as 'a/b' or '../x' cannot
     * place files elsewhere.
     */
    private File getMessageFile(String name) throws IOException {
        File file = new File(messageStoreDir, name);
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(messageStoreDir.getCanonicalFile())) {
            throw new IOException("Invalid message file name: " + name);
        }
        return file;
    }

    /**
     * Closes both streams, each in its own try, so a null argument or a failing close on one still
     * lets the other close; all exceptions are swallowed.
     */
    void closeInputStreams(InputStream ois, InputStream fis) { 
        try {
            fis.close();
        }
        catch (Exception ee) {}
        try {
            ois.close();
        }
        catch (Exception ee) {}
    }

    /**
     * Same pattern as closeInputStreams for a pair of output streams.
     */
    void closeOutputStreams(OutputStream oos, OutputStream fos) {
        try {
            fos.close();
        }
        catch (Exception ee) {}
        try {
            oos.close();
        }
        catch (Exception ee) {}
    }

    /**
     * The ThreadFactory implementation for the worker service.
     */
    class FileStoreWorkerFactory implements ThreadFactory
    {
        public Thread newThread(Runnable r)
        {
            Thread t = new Thread(r);
            // Nothing shuts the pools down, so the workers are daemons and let the JVM exit.
            t.setDaemon(true);
            // Every worker thread gets the same name.
            t.setName(WORKER_NAME);
            return t;
        }
    }

    /**
     * Writes one message as the sole object of a file named by its id.
     */
    class MessageWriter implements Runnable
    {
        private Message message;
        MessageWriter(Message m) {
            this.message = m;
        }

        public void run() {
            File msgFile;
            try {
                // An id that would resolve outside the store directory stops the task with a
                // MessageException before anything is written.
                msgFile = getMessageFile(message.getMessageId());
            }
            catch (IOException e) {
                throw new MessageException(e.getMessage(), e);
            }

            // Any older file for the same id is removed first, so the new file holds only this
            // message.
            if (msgFile.exists()) {
                msgFile.delete();
            }

            FileOutputStream fos = null;
            ObjectOutputStream oos = null;

            try {
                fos = new FileOutputStream(msgFile);
                oos = new ObjectOutputStream(fos);

                oos.writeObject(message);

                // set last modified time to match the most recent message timestamp.
                msgFile.setLastModified(message.getTimestamp());

                // If the previously-scheduled future task is done, schedule another one
                if (consolidatorFuture.isDone()) {
                    // The future is checked again under the lock so two writers that both saw it
                    // done schedule only one new run. A fixed-delay task's future is done only
                    // once it is cancelled or a run throws, so this restarts consolidation as a
                    // one-shot run, and each later write schedules another once the previous one
                    // finishes.
                    synchronized (consolidatorService) {
                        if (consolidatorFuture.isDone()) {
                            consolidatorFuture = consolidatorService.schedule(consolidator, consolidatePeriod, consolidatePeriodUnits);
                        }
                    }
                }
            }
            catch (Exception e) {
                // A partly written file is removed rather than left behind; the rethrown exception
                // ends the task on the worker thread.
                if (msgFile.exists()) {
                    try { msgFile.delete(); } catch (Exception ioe) {}
                }

                throw new MessageException(e.getMessage(), e);
            }
            finally {
                closeOutputStreams(fos, oos);
            }
        }
    }

    /**
     * Writes a list of messages in order into files capped near maxFileSize, naming each file
     * after the id of its first message plus '.con'. Runs as a worker task for storeMessages and
     * directly on the caller's thread for deleteMessage and the consolidator.
     */
    class BatchedMessageWriter implements Runnable
    {
        private List messages;
        BatchedMessageWriter(List messages) {
            this.messages = messages;
        }

        public void run() {
            writeMessageBatch();
        }

        void writeMessageBatch() {
            if (messages.size() > 0) {
                File msgFile = null;
                FileOutputStream fos = null;
                ObjectOutputStream oos = null;

                try {
                    Iterator iter = messages.iterator();

                    while (iter.hasNext()) {
                        Message message = (Message)iter.next();
                        // The cap is checked before each write, so the message that crosses it
                        // still goes into the current file and the next message starts a new one.
                        if (msgFile != null && msgFile.length() >= maxFileSize) {
                            try {
                                fos.close();
                                oos.close();
                            }
                            finally {
                                oos = null;
                            }
                        }

                        // A null stream means no file is open yet or the last one was closed for
                        // size, so a new file is started here.
                        if (oos == null) {
                            msgFile = getMessageFile(new StringBuffer().append(message.getMessageId()).append(".con").toString());

                            // If a file for this id already exists, a trailing underscore gives
                            // the new file a different name.
                            if (msgFile.exists()) {
                                msgFile = getMessageFile(new StringBuffer().append(message.getMessageId()).append("_.con").toString());
                            }

                            fos = new FileOutputStream(msgFile);
                            oos = new ObjectOutputStream(fos);
                        }

                        oos.writeObject(message);

                        // set last modified time to match the most recent message timestamp.
                        msgFile.setLastModified(message.getTimestamp());
                    }

                    // If the previously-scheduled future task is done, schedule another one
                    if (consolidatorFuture.isDone()) {
                        // Same double-checked rescheduling as MessageWriter; when the consolidator
                        // itself calls this, its own run is still in progress, so its future is
                        // not yet done.
                        synchronized (consolidatorService) {
                            if (consolidatorFuture.isDone()) {
                                consolidatorFuture = consolidatorService.schedule(consolidator, consolidatePeriod, consolidatePeriodUnits);
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Only the file being written when the failure hit is removed; earlier files
                    // of the batch stay on disk.
                    if (msgFile != null && msgFile.exists()) {
                        try { msgFile.delete(); } catch (Exception ioe) {}
                    }

                    throw new MessageException(e.getMessage(), e);
                }
                finally {
                    closeOutputStreams(fos, oos);
                }
            }
        }
    }

    /*
     * For messages that have timed out when they are read from a cache retrieval.
     */
    class MessageRemover implements Runnable {
        /**
         * Timed-out messages gathered by a read; each is removed by its own deleteMessage call,
         * which rescans the directory every time.
         */
        private List messages;

        MessageRemover(List messages) {
            this.messages = messages;
        }

        public void run() {
            for (int i = 0; i < messages.size(); i++) {
                Message m = (Message)messages.get(i);

                // A failure on one message throws out of run and leaves the rest of the list in
                // place.
                deleteMessage(m);
            }
        }
    }

    /**
     * Repacks the store: reads every message file, keeps each message with no time-to-live or
     * whose age is still under it, writes them out as a fresh batch, then deletes the files it
     * read. Example: a message stamped 10000 ms with a time-to-live of 5000 is dropped once the
     * clock reaches 15000. Old files are deleted only after the batch write returns, so a failed
     * write leaves them in place.
     */
    class MessageConsolidator implements Runnable {
        public void run() {
            try {
                List consolidatedMessages = new ArrayList();
                List markedFiles = new ArrayList();

                File[] messageFiles = messageStoreDir.listFiles();
                for (int i = 0; i < messageFiles.length; i++) {
                    File msgFile = messageFiles[i];

                    // the message map holds no messages
                    if (msgFile.getName().endsWith(DEFAULT_MESSAGE_MAP)) {
                        continue;
                    }

                    // A file that is empty or unreadable aborts the whole run, and because this is
                    // a scheduled task the thrown exception also ends the periodic schedule;
                    // writers then restart it as one-shot runs.
                    FileInputStream fis = new FileInputStream(msgFile);
                    ObjectInputStream ois = new ObjectInputStream(fis);

                    try {
                        while (true) {
                            Message m = (Message)ois.readObject();

                            // timed out messages and duplicates are not carried over
                            if (m.getTimeToLive() == 0 ||
                                (System.currentTimeMillis() - m.getTimestamp()) < m.getTimeToLive()) {
                                // Duplicate detection relies on Message equality and a linear
                                // contains, so its cost grows with the square of the number of
                                // live messages.
                                if (!consolidatedMessages.contains(m)) {
                                    consolidatedMessages.add(m);
                                }
                            }
                        }
                    }
                    catch (EOFException eof) {
                        // legal, keep going

                        closeInputStreams(fis, ois);
                        // Only files read to their end are marked for deletion.
                        markedFiles.add(msgFile);
                    }
                    finally {
                        closeInputStreams(fis, ois);
                    }
                }

                // write the batched messages
                BatchedMessageWriter batchedWriter = new BatchedMessageWriter(consolidatedMessages);
                batchedWriter.writeMessageBatch();

                for (int i = 0; i < markedFiles.size(); i++) {
                    File f = (File)markedFiles.get(i);
                    f.delete();
                }
            }
            catch (Exception e) {
                throw new MessageException("Unable to retrieve message from file storage", e);
            }
        }
    }

    /**
     * Adds one client id to one message id's list in the map file by reading the whole map,
     * updating it and writing it back, all under the shared lock.
     */
    class MessageMapWriter implements Runnable {
        private String messageId;
        private Object clientId;

        MessageMapWriter(String messageId, Object clientId) {
            this.messageId = messageId;
            this.clientId = clientId;
        }

        public void run() {
            writeMessageMapBatch();
        }

        void writeMessageMapBatch() {
            if (clientId != null) {
                File msgFile = null;
                FileInputStream fis = null;
                ObjectInputStream ois = null;
                FileOutputStream fos = null;
                ObjectOutputStream oos = null;

                try {
                    Map storedMessageMap = null;
                    List storedClientIds = null;
                    // Taken before the file is opened so the read and the rewrite form one step
                    // that no other map task in this instance can interleave with.
                    messageMapWriteLock.lock();

                    msgFile = new File(messageStoreDir, DEFAULT_MESSAGE_MAP);
                    if (msgFile.exists()) {
                        fis = new FileInputStream(msgFile);
                        ois = new ObjectInputStream(fis);
                        storedMessageMap = (HashMap)ois.readObject();

                        if (storedMessageMap.containsKey(messageId)) {
                            storedClientIds = (List)storedMessageMap.get(messageId);

                            // Appending does not check for an existing entry, so a repeated call
                            // adds the same client again.
                            storedClientIds.add(clientId);
                        } else {
                            storedClientIds = new ArrayList();
                            storedClientIds.add(clientId);
                        }
                    }
                    else {
                        storedMessageMap = new HashMap();
                        storedClientIds = new ArrayList();
                        storedClientIds.add(clientId);
                    }

                    storedMessageMap.put(messageId, storedClientIds);

                    // Opening the output truncates the file, so the full map is rewritten each
                    // time.
                    fos = new FileOutputStream(msgFile);
                    oos = new ObjectOutputStream(fos);

                    oos.writeObject(storedMessageMap);
                }
                catch (Exception e) {
                    // On any failure the map file is deleted outright before the exception is
                    // rethrown.
                    if (msgFile.exists()) {
                        try { msgFile.delete(); } catch (Exception ioe) {}
                    }

                    e.printStackTrace();
                    throw new MessageException(e.getMessage(), e);
                }
                finally {
                    messageMapWriteLock.unlock();
                    closeInputStreams(fis, ois);
                    closeOutputStreams(fos, oos);
                }
            }
        }
    }

    /**
     * Merges a whole map of message id to client list into the map file under the shared lock; how
     * entries for an id present in both maps are combined is left to MessageMapMerger.
     */
    class BatchedMessageMapWriter implements Runnable {
        private Map messageMap;
        BatchedMessageMapWriter(Map messageMap) {
            this.messageMap = messageMap;
        }

        public void run() {
            writeMessageMapBatch();
        }

        void writeMessageMapBatch() {
            if (messageMap != null && !messageMap.isEmpty()) {
                File msgFile = null;
                FileInputStream fis = null;
                ObjectInputStream ois = null;
                FileOutputStream fos = null;
                ObjectOutputStream oos = null;

                try {
                    Map storedMessageMap = null;
                    messageMapWriteLock.lock();

                    msgFile = new File(messageStoreDir, DEFAULT_MESSAGE_MAP);

                    if (msgFile.exists()) {
                        fis = new FileInputStream(msgFile);
                        ois = new ObjectInputStream(fis);
                        storedMessageMap = (HashMap)ois.readObject();

                        // merge the hashmaps
                        storedMessageMap = MessageMapMerger.mergeMessageMaps(storedMessageMap, messageMap);
                    }
                    else {
                        // With no file yet, the caller's map object itself is serialized as the
                        // stored map.
                        storedMessageMap = messageMap;
                    }

                    fos = new FileOutputStream(msgFile);
                    oos = new ObjectOutputStream(fos);

                    oos.writeObject(storedMessageMap);
                }
                catch (Exception e) {
                    // As in MessageMapWriter, a failure deletes the map file before rethrowing.
                    if (msgFile.exists()) {
                        try { msgFile.delete(); } catch (Exception ioe) {}
                    }

                    throw new MessageException(e.getMessage(), e);
                }
                finally {
                    messageMapWriteLock.unlock();
                    closeInputStreams(fis, ois);
                    closeOutputStreams(fos, oos);
                }
            }
        }
    }
}
