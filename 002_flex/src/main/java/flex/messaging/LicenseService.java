package flex.messaging;

/**
 * What the installed serial number allows. This broker reads no serial number, so it runs as
 * the Developer edition: PDF generation is not enabled (unlicensed PDFs are watermarked).
 */
public class LicenseService
{
    public boolean isPDFGenerationEnabled()
    {
        // Fixed at false; no serial number is read to change it.
        return false;
    }
}
