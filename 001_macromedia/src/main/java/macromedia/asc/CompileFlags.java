/*
 * Bit flags for a compile call. The low three bits, read through kCompileTypeMask, hold one
 * compile kind from kCompileString (0) to kCompileLValue (5). Every other constant is a single
 * power-of-two option that can be OR-ed on top. For example kCompileScript | kCompileStrictMode is
 * 129, and 129 & kCompileTypeMask gives back 1.
 */
package macromedia.asc;

/** 
 * This interface is a set of flags
 * for the compilers
 */
public interface CompileFlags
{
    int kCompileString = 0;
    int kCompileScript = 1;
    int kCompileParameters = 2;
    int kCompileExpression = 3;
    int kCompileTarget = 4;
    int kCompileLValue = 5;
    int kCompileTypeMask = 7;
    int kCompileNoOptimize = 16;
    int kCompileExpandIncludes = 32;
    int kCompileF4Keywords = 64;
    int kCompileStrictMode = 128;
    int kCompileAllowInitClip = 256;
    int kCompileKeepInitClip = 512;
    int kCompileExportDebug = 1024;
    int kCompileRetainComments = 2048;
    int kCompileParseInitClip = 4096;
    int kCompileOmitTrace = 8192;
    int kCompileDoubleByteSystem = 16384;
    int kCompileBuildTemplate = 32768;
    int kCompileF5OnlySyntax = 65536;
    int kCompileSerialize = 131072;
    int kCompileFireFox = 262144;
    int kCompileExternal = 524288;
    int kCompileGenerateRegClass = 1048576;
    int kCompileNoTypeCheck = 2097152;    
    int kCompileAllowInternalImport = 4194304;
    int kCompileSuppressOverrideWarnings = 8388608;
    
    int kCompileAutoGenProperties = 16777216;
    int kCompileWideFormats = 33554432;
    int kCompileDisableRegisters = 67108864;
    int kCompileBytecodeOp = 134217728;
    int kCompileEmbed = 268435456;
    int kCompileCCTrace = 536870912;
    int kCompileSuppressDeprecationWarnings = 1073741824;
    
    
}
