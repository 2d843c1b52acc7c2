// Stand-in for Minecraft's GuiGraphics: draws nothing, but records the text drawn so that a run can show it.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

import java.util.ArrayList;
import java.util.List;

public final class GuiGraphics {
    private final List<String> drawnText = new ArrayList<>();

    public List<String> drawnText() {
        return drawnText;
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        drawnText.add(text);
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }
}
