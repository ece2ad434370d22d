/*
 * Records the product, version, build and compile time of the movie's producer, with an edition
 * number; visit passes the tag to the handler's productInfo callback.
 */
package macromedia.swf.tags;

import macromedia.swf.Tag;
import macromedia.swf.TagHandler;
import macromedia.swf.TagValues;

/**
 * Names the product, edition, version and build that wrote the movie, and
 * when.
 */
public class ProductInfo extends Tag
{
    /**
     * Edition names, indexed by edition number.
     */
    public static final String[] editions = {
        "Developer Edition", "Full Commercial Edition", "Non Commercial Edition",
        "Educational Edition", "Not For Resale (NFR) Edition", "Trial Edition", "None"
    };

    public int product;
    /**
     * An index into editions; the constructor does not take it, so it stays 0, the first entry,
     * until setEdition or a direct write changes it.
     */
    public int edition;
    public int majorVersion;
    public int minorVersion;
    public long build;
    public long compileDate;

    public ProductInfo(int product, int majorVersion, int minorVersion, long build, long compileDate)
    {
        super(TagValues.stagProductInfo);
        this.product = product;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.build = build;
        this.compileDate = compileDate;
    }

    public void setEdition(int edition)
    {
        this.edition = edition;
    }

    public void visit(TagHandler h)
    {
        h.productInfo(this);
    }
}
