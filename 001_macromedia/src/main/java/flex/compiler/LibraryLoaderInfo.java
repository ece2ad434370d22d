/*
 * Fixed details of one library, namely location, size, preload and dynamic flags, kept by
 * LibraryLoader beside its loader.
 */
package flex.compiler;

class LibraryLoaderInfo
{
    final boolean preload;
    final String path;
    final long size;
    final boolean dynamic;
    
    LibraryLoaderInfo(String path, long size, boolean preload, boolean dynamic)
    {
        this.path = path;
        this.size = size;
        this.preload = preload;
        this.dynamic = dynamic;
    }
}
