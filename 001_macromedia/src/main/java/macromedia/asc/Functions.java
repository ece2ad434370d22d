/*
 * Integer ids for built-in functions and events; as interface fields they are all implicitly
 * public static final, so the explicit modifiers on kMOUSEDOWN change nothing.
 */
package macromedia.asc;

/** identifiers of known functions */
public interface Functions {
    int kGOTOANDSTOP 	= 0;
    int kGOTOANDPLAY	= 1;
    int kPREVFRAME		= 2;
    int kNEXTFRAME		= 3;
    int kPREVSCENE		= 4;
    int kNEXTSCENE		= 5;
    int kTOGGLEQUALITY  = 6;
    int kSTOPSOUNDS		= 7;
    int kPLAY			= 8;
    int kSTOP			= 9;
    int kFSCOMMAND		= 10;
    int kTRACE			= 11;
    int kSTARTDRAG		= 12;
    int kSTOPDRAG		= 13;
    int kDUPLICATEMOVIECLIP  = 14;
    int kREMOVEMOVIECLIP = 15;
    int kSET			= 16;
	int kSETPROPERTY	= 17;
	
    int kPRESS			= 18;
    int kRELEASE		= 19;
    int kRELEASEOUTSIDE	= 20;
    int kROLLOUT		= 21;
    int kROLLOVER		= 22;
    int kDRAGOVER		= 23;
    int kDRAGOUT		= 24;
    
    int kGETURL			= 25;
    int kLOADMOVIE		= 26;
    int kLOADMOVIENUM 	= 27;
    int kLOADVARIABLES 	= 28;
    int kLOADVARIABLESNUM = 29;

    int kUNLOADMOVIE = 30;
    int kUNLOADMOVIENUM = 31;

    int	kPRINT = 32;
    int kPRINTASBITMAP = 33;
    int	kPRINTNUM = 34;
    int kPRINTASBITMAPNUM = 35;
    
    int kLOAD			= 36;
    int kENTERFRAME     = 37;
    
	int kUNLOAD			= 38;
	
	int kMOUSEMOVE      = 39;
	public static final int kMOUSEDOWN = 40;
	int kMOUSEUP        = 41;
	
	int kKEYDOWN        = 42;
	int kKEYUP          = 43;
	
	int kDATA           = 44;
	int kCALL           = 45;
	
	/**
	 * No constant takes 46, and 60 and 65 are skipped as well; the largest id is 68, so a table
	 * indexed by id needs 69 slots.
	 */
	int kGET			= 47;
	int kEVAL			= 48;
	int kSUBSTRING		= 49;
	int kMBSUBSTRING    = 50;
	int kINT			= 51;
	int kLENGTH			= 52;
	int kMBLENGTH       = 53;
	int kRANDOM			= 54;
	int kGETPROPERTY	= 55;
	
	int kORD            = 56;
	int kCHR            = 57;
	
	int kMBORD          = 58;
	int kMBCHR          = 59;
    
    int kGETVERSION		= 61;
	int kTARGETPATH		= 62;
	int kNUMBER			= 63;
	int kSTRING			= 64;
    
    int kGETTIMER       = 66;
    int kINITIALIZE     = 67;
    
    int kCONSTRUCT      = 68;
    
}
