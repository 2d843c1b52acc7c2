// Stand-in for Minecraft's Button: a labelled widget that runs its action when pressed.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int x, int y, Component message, OnPress onPress) {
        super(x, y, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    public interface OnPress {
        void onPress(Button button);
    }

    public static final class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        /**
         * The width and height are dropped here, whereas Minecraft's builder keeps them as the
         * button's size.
         */
        public Builder bounds(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            return this;
        }

        /** Hovering is not played here, so the tooltip is not kept. */
        public Builder tooltip(Tooltip tooltip) {
            return this;
        }

        public Button build() {
            return new Button(x, y, message, onPress);
        }
    }
}
