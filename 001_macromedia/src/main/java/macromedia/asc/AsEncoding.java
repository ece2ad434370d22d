package macromedia.asc;

interface AsEncoding
{
// note: these must agree with the flash file format!
	int     kScriptIsASCII  = 0;    // default, no encoding
	int     kScriptIsUTF8   = 1;    // standard UTF8 encoding
	int     kScriptIsUTF16  = 2;    // reserved to indicate header points at a utf-16 script
}
