/*
 * Drives one compile: it resets the byte recorder and the optional debug recorder, sets up the
 * ActionRecorder for the action type, lets AsCodeGen parse and emit into the shared AsRecorder,
 * then finishes the block and keeps the bytes. Sprite actions get a reserved event-flags field
 * that is filled in from AsCodeGen after parsing. Button actions switch the ActionRecorder to
 * condition mode, and other types write plain actions. Packages take a second path, compilePackage
 * then generatePackage, and most other methods forward to the AsCodeGen created in the
 * constructor.
 */
package macromedia.asc;

import flex.compiler.parser.ASFile;

import java.io.File;
import java.io.IOException;

import macromedia.util.Assert;
import macromedia.util.FileUtils;

public class ActionScriptCompiler implements AsEncoding, CompileFlags, SupportFlags {
  public ActionScriptCompiler(final int version, final AsActionsContainerInfo acInfo, final int actionType, final int flags, final int actionScriptVersion) {
    m_version = version;
    m_actionType = actionType;
    m_asbytes = null;
    m_ascount = 0;
    m_debugBytes = null;
    m_recorder = new AsRecorder(version);
    m_actionRecorder = new ActionRecorder(m_recorder);
    m_acInfo = acInfo;
    // A debug recorder exists only when the container info asks for debug output, and the methods
    // below check it for null.
    m_debugRecorder = (m_acInfo != null && m_acInfo.isDebugOn()) ? new AscDebugRecorder(version) : null;
    m_AsCodeGen = new AsCodeGen(this, actionType, version, m_actionRecorder, m_debugRecorder, m_acInfo, flags, actionScriptVersion);
  }

  public AsNode parseOnly(final String script) {
    // These base flags for a parse-only pass are combined with the flags AsCodeGen was built with.
    int compFlags = 33;

    compFlags |= m_AsCodeGen.m_flags;

    return m_AsCodeGen.parseString(m_AsCodeGen.m_actionListType, script, compFlags, m_version, m_AsCodeGen.m_actionScriptVersion);
  }

  public boolean compile(final String script, final boolean generate) throws CodeGenException {
    final boolean code;
    m_recorder.reset();
    if (m_debugRecorder != null) {
      m_debugRecorder.reset();
    }

    int flagsPos = -1;
    // After a placeholder word comes the clip event flags field at flagsPos: 4 bytes from version
    // 6 on, 2 bytes before that.
    if (m_actionType == ActionType.kSpriteActions) {
      m_actionRecorder.clipActions = true;
      m_recorder.putUWord(0); //will be calculated later
      flagsPos = m_recorder.getPos();

      if (m_version >= 6) {
        m_recorder.putDWord(0);
      } else {
        m_recorder.putUWord(0);
      }

      //will be updated later
    } else {
      m_actionRecorder.clipActions = false;
    }

    // Only button actions use conditions, and the three fields are reset so that a previous
    // compile does not carry into this one. setCondition(8) then records the first condition
    // without writing anything, because no action is open yet; for other types it returns at once.
    m_actionRecorder.conditionLink = (m_actionType == ActionType.kButtonActions) ? 0 : -1;
    m_actionRecorder.conditionInited = false;
    m_actionRecorder.firstCondition = true;

    m_actionRecorder.setCondition(8);
    m_asbytes = null;
    if (generate) {
      m_ascount = m_AsCodeGen.parseScript(script, true);
    } else {
      m_ascount = m_AsCodeGen.parseScript(script, false);
    }

    // parseScript returns -1 on errors, and the flag is taken before m_ascount is overwritten
    // below.
    m_errorsExist = (m_ascount == -1);
    final boolean warnings = m_AsCodeGen.warnings();

    if (generate) {
      if (m_actionType == ActionType.kSpriteActions) {
        // Writes a closing zero flags field of the same width, then seeks back and writes the real
        // event flags collected during parsing.
        if (m_version >= 6) {
          m_recorder.putDWord(0);
        } else {
          m_recorder.putUWord(0);
        }

        final int tmpPos = m_recorder.getPos();
        m_recorder.setPos(flagsPos);
        if (m_version >= 6) {
          m_recorder.putDWord(m_AsCodeGen.getClipEventFlags());
        } else {
          m_recorder.putUWord(m_AsCodeGen.getClipEventFlags());
        }
        m_recorder.setPos(tmpPos);
      } else {
        // Ends the action list by patching the last length and writing a zero code byte.
        m_actionRecorder.beginAction(0);
      }

      m_asbytes = m_recorder.getBytes();
      m_ascount = m_asbytes.length;
    } else {
      // A value of -1 means no bytes were generated, and getAsBytesCopy then returns null.
      m_ascount = -1;
    }


    // The result reflects warnings only: it is true when there are none, and errors are read
    // through errorsExist().
    code = (warnings == true) ? false : true;

    return code;
  }

  public byte[] getDebugData(final int adjustment) {
    if (m_debugRecorder == null) {
      return null;
    }

    if (adjustment != 0) {
      // Shifts the recorded offsets for this recorder's unique ID by adjustment before everything
      // is written.
      m_debugRecorder.adjustOffsets(m_actionRecorder.recorder.getUniqueID(), adjustment, -1);
    }

    m_debugRecorder.writeAllDebugInfo();
    m_debugBytes = m_debugRecorder.getBytes();
    return m_debugBytes;
  }

  public boolean compileFile(final String file, final boolean generate) throws IOException, CodeGenException {
    m_AsCodeGen.setFileName(file);
    // Reads the file in AsCodeGen's encoding, and read errors surface as IOException.
    final String input = FileUtils.readFile(new File(file), m_AsCodeGen.getEncoding());

    return compile(input, generate);
  }

  public void setFileName(final String filepath) {
    if (this.m_AsCodeGen != null) {
      this.m_AsCodeGen.setFileName(filepath);
    }
  }

  void reportString(final String s) {
  }

  public AsCodeGen getAsCodeGen() {
    return m_AsCodeGen;
  }

  void addScript(final int module, final String script, final String formatted, final int id) {
    if (m_AsCodeGen != null) {
      m_AsCodeGen.addScript(module, script, formatted, id);
    }
  }

  void setActionScriptVersion(final int actionScriptVersion) {
    if (m_AsCodeGen != null) {
      m_AsCodeGen.setActionScriptVersion(actionScriptVersion);
    }
  }

  public int resolvePrevScene() {
    return 0;
  }

  public int resolveNextScene() {
    return 0;
  }

  public int resolveFrame(final String frame) {
    return 0;
  }

  public int resolveScene(final String scene) {
    return 0;
  }

  public void showWarning(final int code) {
  }

  public void reportError(final AsError error) {
  }

  public int getInitClipOrder() {
    return m_AsCodeGen.getInitClipOrder();
  }

  public boolean errorsExist() {
    return m_errorsExist;
  }

  public void clearErrors() {
  }

  public void cleanCompiler() {
    if (m_AsCodeGen != null) {
      m_AsCodeGen.cleanCompiler();
    }
  }

  public byte[] getAsBytes() {
    return m_asbytes;
  }

  public int getCount() {
    return m_ascount;
  }

  //
  // flash packages
  //

  public void setPackageManager(final AsPackageManager pm) {
    m_AsCodeGen.setPackageManager(pm);
  }

  public AsPackageManager getPackageManager() {
    return m_AsCodeGen.getPackageManager();
  }

  public void setEncoding(final String e) {
    m_AsCodeGen.setEncoding(e);
  }


  public boolean buildASArchives(final String filepath, final String fileSource, final String relativePackagePath, final String packageToCompile) {
    Assert.testAssertion(fileSource != null);
    final String scriptBlock = fileSource;
    // Null and empty sources return false here, before the file name is set or anything is
    // compiled.
    if (scriptBlock == null || scriptBlock.length() == 0) {
      return false;
    }
    setFileName(filepath);
    final AsPackage pkg = compilePackage(packageToCompile, scriptBlock, filepath);
    if (pkg != null) // successful parse
    {
      pkg.m_asFile = relativePackagePath;
      pkg.setFullASPath(filepath);
      m_AsCodeGen.storeAsArchives(pkg, m_AsCodeGen.getVersion(), m_AsCodeGen.getActionScriptVersion());
      return true;
    }
    return false;
  }

  public AsPackage compilePackage(final String packagepath, final String script, final String path) {
    Assert.testAssertion(script != null);
    Assert.testAssertion(path != null);

    // setup the file table so we have a default table for looking up files
    getPackageManager().getGlobalFileTable().put(packagepath, new ASFile(script, path));

    // The source is already registered in the global file table under packagepath; archive setup
    // and parsing follow, and the error state is copied so errorsExist() reports it.
    // buildASArchives treats a null package as failure.
    m_AsCodeGen.setupForArchives(packagepath);
    final AsPackage pkg = m_AsCodeGen.parsePackage(script, true, path);
    m_errorsExist = m_AsCodeGen.errorsExist();
    return pkg;
  }

  /**
   * Searches case-insensitively for the package path inside the file path and returns the file
   * path text after the first match. It returns the whole file path when nothing follows the
   * match, and null when there is no match. Example: file C:/src/com/a/B.as with package c:/src/
   * matches at 0 and gives com/a/B.as.
   */
  static String getRelativePackagePath(final String fullASfilePath, final String fullPackagePath) {
    final String relativePath;
    final String lowerPackagePath = fullPackagePath.toLowerCase();
    final String lowerFullASfilePath = fullASfilePath.toLowerCase();

    final int index = lowerFullASfilePath.indexOf(lowerPackagePath);
    if (index > -1) {
      relativePath = fullASfilePath.substring(index + lowerPackagePath.length());
      return (relativePath.length() == 0) ? fullASfilePath : relativePath;
    }
    return null;
  }

  public boolean generatePackage(final AsNode node) throws CodeGenException {
    final boolean warnings;

    m_recorder.reset();
    if (m_debugRecorder != null) {
      m_debugRecorder.reset();
    }

    m_actionRecorder.clipActions = false;
    // Packages never use conditions, so setCondition below returns at once.
    m_actionRecorder.conditionLink = -1;
    m_actionRecorder.setCondition(8);
    m_asbytes = null;

    // A negative count skips the closing zero action and leaves no bytes.
    m_ascount = m_AsCodeGen.generateAll(node, true);
    if (m_ascount >= 0) {
      m_actionRecorder.beginAction(0);
      m_asbytes = m_recorder.getBytes();
      m_ascount = m_asbytes.length;
    } else {
      m_ascount = -1;
    }
    warnings = m_AsCodeGen.warnings();
    return (warnings == true) ? false : true;
  }

  int getFeatureSupport(final String feature) {
    return 2;
  }

  void clearDebugRecorder() {
    if (m_debugRecorder != null) {
      m_debugRecorder.clear();
    }
  }

  void generateDebugInfo() {
    // Regenerates the debug info from scratch: the recorder is reset before AsCodeGen writes into
    // it.
    if ((m_debugRecorder != null) && (m_AsCodeGen != null)) {
      m_debugRecorder.reset();
      m_AsCodeGen.writeDebugInfo();
    }
  }

  void copyDebugData(final AscDebugRecorder src, final int adjustment) {
    if (m_debugRecorder != null) {
      if (adjustment != 0) {
        // Shifts the offsets already held in this recorder, then copies src into it.
        m_debugRecorder.adjustOffsets(m_actionRecorder.recorder.uniqueID, adjustment, -1);
      }

      m_debugRecorder.copy(src);
    }
  }

  AscDebugRecorder getDebugRecorder() {
    return m_debugRecorder;
  }

  public void setClassnameForRegister(final String fullyQualifiedClassname, final String symbolLinkage) {
    if (m_AsCodeGen != null) {
      m_AsCodeGen.setClassnameForRegister(fullyQualifiedClassname, symbolLinkage);
    }
  }

  byte[] getAsBytesCopy() {
    // Copies the first m_ascount bytes, and a count of 0 or -1 gives null.
    if (m_ascount > 0) {
      final byte[] asBytes = new byte[m_ascount];
      System.arraycopy(m_asbytes, 0, asBytes, 0, m_ascount);
      return asBytes;
    }
    return null;
  }

  String getMathXML()
  {
    return null;
  }

  private byte[] m_debugBytes;

  private byte[] m_asbytes;
  /**
   * Byte count after generation, or -1 when generation was off or failed.
   */
  private int m_ascount;
  protected int m_actionType;
  protected AsCodeGen m_AsCodeGen;
  protected ActionRecorder m_actionRecorder;
  protected AsRecorder m_recorder;
  protected AscDebugRecorder m_debugRecorder;
  protected AsActionsContainerInfo m_acInfo;
  protected int m_version; // version of bytecode to generate for
  private boolean m_errorsExist;
}
