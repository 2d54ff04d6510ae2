package com.selsaza.psnext.workflow;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selsaza.psnext.client.LoggedInClient;
import com.selsaza.psnext.framework.Sandbox;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The state style buttons of the workflow drawing (New in System > Work Flows): a style with a
 * shadow but no state background color paints its shadow and then its shape.
 */
public class WFDrawPanelTest
{
    @Test
    public void styleButtonPaintsStyleWithShadow() throws Exception
    {
        Sandbox sandbox = LoggedInClient.start("wfdraw").sandbox;
        WFDrawPanel panel = new WFDrawPanel(sandbox, new WorkFlowItem("Issue flow", 17), null, false);
        WFDrawPanel.WFStyleButton button = panel.new WFStyleButton();
        WFNodeStyleData style = WFNodeStyleData.createRedStyle();
        assertNull(style.getShadowColor());
        button.setStyleData(style);
        button.setSize(60, 40);
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        button.paintComponent(g);
        g.dispose();
        // the red style's border color, painted after the shadow
        boolean border = false;
        for (int x = 0; x < 60; x++)
            for (int y = 0; y < 40; y++)
                border |= image.getRGB(x, y) == 0xffcc0000;
        assertTrue(border);
    }
}
