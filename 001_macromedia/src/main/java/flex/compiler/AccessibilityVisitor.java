/*
 * Adds a fixed set of accessibility implementation class names to an MXML document through
 * addAccessibilityImport, but only when the document's stage has accessibility turned on;
 * otherwise the document is left unchanged. The class keeps no state, so one instance can serve
 * any number of documents.
 */
package flex.compiler;

import flex.compiler.parser.MxmlDocument;

/**
 * Adds import statements if the stage is accessible.
 */
public class AccessibilityVisitor
{
    /**
     * Adds the accessibility implementation imports to the document when
     * accessibility is enabled.
     */
	public void doImports(MxmlDocument doc)
	{
        // The flag is read from each document's own stage, so documents are checked independently.
        if ( doc.stage.accessible )
        {
            // The 26 names below all live in mx.accessibility and are added in this order, one
            // call each.
            doc.addAccessibilityImport("mx.accessibility.AccordionHeaderAccImpl");
            doc.addAccessibilityImport("mx.accessibility.AlertAccImpl");
            doc.addAccessibilityImport("mx.accessibility.ButtonAccImpl");
            doc.addAccessibilityImport("mx.accessibility.ChartAccImpl");
            doc.addAccessibilityImport("mx.accessibility.CheckBoxAccImpl");
            doc.addAccessibilityImport("mx.accessibility.ComboBoxAccImpl");
            doc.addAccessibilityImport("mx.accessibility.DataGridAccImpl");
            doc.addAccessibilityImport("mx.accessibility.DateChooserAccImpl");
            doc.addAccessibilityImport("mx.accessibility.DateFieldAccImpl");
            doc.addAccessibilityImport("mx.accessibility.LabelAccImpl");
            doc.addAccessibilityImport("mx.accessibility.LinkAccImpl");
            doc.addAccessibilityImport("mx.accessibility.ListAccImpl");
            doc.addAccessibilityImport("mx.accessibility.MediaControllerAccImpl");
            doc.addAccessibilityImport("mx.accessibility.MenuAccImpl");
            doc.addAccessibilityImport("mx.accessibility.MenuBarAccImpl");
            doc.addAccessibilityImport("mx.accessibility.NumericStepperAccImpl");
            doc.addAccessibilityImport("mx.accessibility.PanelAccImpl");
            doc.addAccessibilityImport("mx.accessibility.RadioButtonAccImpl");
            doc.addAccessibilityImport("mx.accessibility.ScrollSelectListAccImpl");
            doc.addAccessibilityImport("mx.accessibility.SimpleButtonAccImpl");
            doc.addAccessibilityImport("mx.accessibility.SliderThumbAccImpl");
            doc.addAccessibilityImport("mx.accessibility.TabBarAccImpl");
            doc.addAccessibilityImport("mx.accessibility.TitleWindowAccImpl");
            doc.addAccessibilityImport("mx.accessibility.TreeAccImpl");
            doc.addAccessibilityImport("mx.accessibility.UIComponentAccImpl");
            doc.addAccessibilityImport("mx.accessibility.WindowAccImpl");
        }
    }
}
