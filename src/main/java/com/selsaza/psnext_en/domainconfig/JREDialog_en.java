/*
 * Supplies English labels for the dialog that edits Java runtime launch attributes: browser plugin
 * object tag attributes such as CLASSID, CODEBASE and MIME type, the Web Start href and version,
 * and the sets of default values.
 */
package com.selsaza.psnext_en.domainconfig;

import java.util.ListResourceBundle;

/** English texts of domainconfig.JREDialog. */
public class JREDialog_en extends ListResourceBundle {
    /**
     * No text here takes an argument, and the attribute names CLASSID and CODEBASE keep their
     * uppercase form in the text.
     */
    protected Object[][] getContents() {
        return new Object[][] {
            { "Browser_plugin_attributes", "Browser plugin attributes" },
            { "CLASSID", "CLASSID" },
            { "CODEBASE", "CODEBASE" },
            { "Cancel", "Cancel" },
            { "Defaults", "Defaults" },
            { "Defaults_tip", "Defaults tip" },
            { "JRE_160_Defaults", "JRE 160 Defaults" },
            { "JRE_170_Defaults", "JRE 170 Defaults" },
            { "JRE_Attributes", "JRE Attributes" },
            { "MIME_type", "MIME type" },
            { "OK", "OK" },
            { "Object_tag_attributes", "Object tag attributes" },
            { "Save_attributes", "Save attributes" },
            { "WS_href", "WS href" },
            { "WS_version", "WS version" },
            { "Web_Start_attributes", "Web Start attributes" },
        };
    }
}
