package flex.compiler;

import EDU.oswego.cs.dl.util.concurrent.WriterPreferenceReadWriteLock;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import macromedia.util.Trace;

/**
 * Handles the task of checking if a build product needs to be rebuilt.
 */


abstract public class FileRebuilder
{
    /**
     * Keyed by target path. Entries are only ever added.
     */
    private HashMap cache;

    public FileRebuilder()
    {
        cache = new HashMap();
    }

    public void addTarget(String targetpath, List sources)
    {
        BuildState state = getBuildState(targetpath);
        // The sources of an existing state are replaced.
        state.setSources(sources);
    }

    public Map getDependencies(String targetpath)
    {
        BuildState state = getBuildState(targetpath);
        return state.deps;
    }

    public List getSources(String targetpath)
    {
        BuildState state = getBuildState(targetpath);
        return state.sources;
    }

    abstract protected BuildState newBuildState(String targetpath);

    /**
     * Synchronized so that concurrent callers for the same path share a single BuildState.
     */
    synchronized protected BuildState getBuildState(String targetpath)
    {
        BuildState state = (BuildState)cache.get(targetpath);
        if (state == null)
        {
            state = newBuildState(targetpath);
            cache.put(targetpath, state);
        }
        return state;
    }

    final public BuildState updateTarget(Stage stage, String targetpath)
    {
        try
        {
            BuildState state = getBuildState(targetpath);

            state.rw.readLock().acquire();
            boolean needsRebuild = state.needsRebuild();
            state.rw.readLock().release();

            // The write lock is only taken when a rebuild is required.
            boolean success = !needsRebuild;
            if (needsRebuild)
            {
                state.rw.writeLock().acquire();
                // Dependencies are cleared first. A rebuild that does not set them leaves the
                // target marked for rebuild on the next call.
                try
                {
                    state.deps = null;
                    success = rebuild(stage, state);
                }
                finally
                {
                    state.rw.writeLock().release();
                }
            }

            // The returned state is not locked. Callers that read it use lock and unlock. Null
            // means a failed rebuild or an interrupt.
            return success ? state : null;
        }
        catch (InterruptedException ie)
        {
            return null;
        }
    }

    abstract protected boolean rebuild(Stage stage, BuildState state);

    public class BuildState
    {
        String targetpath;
        List sources;
        Map deps;
        /**
         * Writer preference makes a pending rebuild block new readers.
         */
        final WriterPreferenceReadWriteLock rw;

        BuildState()
        {
            targetpath = null;
            deps = null;
            rw = new WriterPreferenceReadWriteLock();
        }

        protected void setTarget(String targetpath)
        {
            this.targetpath = targetpath;
        }

        protected void setSources(List sources)
        {
            // The list is copied, so later changes to the caller's list do not affect this state.
            this.sources = new LinkedList(sources);
        }

        public Map getDependencies()
        {
            return deps;
        }

        /**
         * Call unlock only after this returns true.
         */
        public boolean lock()
        {
            try
            {
                rw.readLock().acquire();
                return true;
            }
            catch (InterruptedException ie)
            {
                return false;
            }
        }

        public void unlock()
        {
            rw.readLock().release();
        }

        // This must be called with lock held.
        private boolean needsRebuild()
        {
            // If we have no dependency information yet, we definitely
            // need to rebuild.

            if (deps == null)
            {
                if (Trace.lib)
                    Trace.trace("FileRebuilder: " + targetpath + " needs rebuild because we don't know its deps yet.");

                return true;
            }

            // If the target file does not exist, we definitely
            // need to rebuild.
            File outputfile = new File(targetpath);
            if (!outputfile.exists())
            {
                if (Trace.lib)
                    Trace.trace("FileRebuilder: " + targetpath + " needs rebuild because it doesn't exist.");

                return true;
            }

            // If any of the dependent files has a different modification time than we
            // last saw, we gotta rebuild.

            Iterator it = deps.keySet().iterator();
            while (it.hasNext())
            {
                String deppath = (String)it.next();
                // Dependency map values are Long modification times in milliseconds.
                long depmodtime = ((Long)deps.get(deppath)).longValue();

                // Cut off the milliseconds in depmodtime.
                // This is not "correct," but will match when everything
                // is consistent.
                depmodtime -= (depmodtime % 1000);

                // Look at what is there now.
                File depfile = new File(deppath);
                long filemodtime = depfile.lastModified();
                filemodtime -= (filemodtime % 1000);

                // See if they are equal.
                if (depmodtime != filemodtime)
                {
                    if (Trace.lib)
                        Trace.trace("FileRebuilder: " + targetpath + " needs rebuild because " + deppath + " changed.");

                    return true;
                }
            }

            return false;
        }
    }
}
