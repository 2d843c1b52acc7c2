/*
 * Client screen for editing the serial port list and COM id of the board block at one position.
 * The screen keeps a local working copy of the ports, taken from the block entity. Every row or
 * add/remove action changes that copy, sends the COM id draft and the whole list to the server in
 * a ConfigPayload, and rebuilds the widgets. Incoming status payloads update the status fields
 * and, when the revision changes, set the dirty flag, so the next tick reloads the ports from the
 * block entity. Every few ticks the screen also reads each port's live value from the block entity
 * by port name. Buttons are built in init, and the panel, headers, names, values and status are
 * drawn in renderBackground.
 */
package com.wellalio.client;

import com.wellalio.content.PortDirection;
import com.wellalio.content.PortType;
import com.wellalio.content.SerialPort;
import com.wellalio.content.VirtualComsBlockEntity;
import com.wellalio.net.ConfigPayload;
import com.wellalio.net.StatusPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class VirtualComsConfigScreen extends Screen {
    private static final int PANEL_WIDTH = 430;
    private static final int PANEL_HEIGHT = 276;
    /**
     * Each page shows this many port rows, and each row is ROW_HEIGHT pixels below the one before
     * it.
     */
    private static final int ROWS_PER_PAGE = 6;
    private static final int ROW_HEIGHT = 20;
    /**
     * Counted in client ticks between reads of the block entity's value summary.
     */
    private static final int LIVE_REFRESH_INTERVAL = 5;
    private static final int VALUE_COLUMN_X = 312;
    private static final int VALUE_COLUMN_WIDTH = 112;
    private static final int COLOR_PANEL = 0xE6101010;
    private static final int COLOR_BORDER = 0xFF5A5A5A;
    private static final int COLOR_HEADER = 0xFFFFD479;
    private static final int COLOR_TEXT = 0xFFE0E0E0;
    private static final int COLOR_MUTED = 0xFF9A9A9A;
    private static final int COLOR_VALUE = 0xFF7FE08A;
    private static final Tooltip DIRECTION_TOOLTIP = Tooltip.create(
        Component.translatable("cc_virtual_coms.screen.direction.tooltip"));

    private final BlockPos pos;
    /**
     * Local copy that every row button edits by index. Its order is the order sent to the server
     * and the order shown on the pages.
     */
    private final List<SerialPort> working = new ArrayList<>();
    private int left;
    private int top;
    private int page;
    /**
     * Type and direction for the next port that Add creates. They are cycled in place without
     * rebuilding the screen.
     */
    private PortType newPortType = PortType.REAL;
    private PortDirection newPortDirection = PortDirection.OUT;
    private String comIdDraft = VirtualComsBlockEntity.DEFAULT_COM_ID;

    /**
     * Drafts live in fields because rebuildWidgets recreates the edit boxes, and the boxes are
     * refilled from these values.
     */
    private String addNameDraft = "";
    private String statusText = "Ready";
    private boolean listenerRunning;
    private int connectionCount;
    /**
     * Starts true so the first init reads the block entity again before it builds any rows.
     */
    private boolean dirty = true;
    /**
     * Filled in working order at each live refresh, so entry i holds the value for working.get(i)
     * as of that refresh.
     */
    private final List<String> rowValues = new ArrayList<>();
    private int liveRefreshCounter;

    /**
     * These fields are null until init has run at least once.
     */
    @Nullable private EditBox comIdBox;
    @Nullable private EditBox addNameBox;
    @Nullable private Button addTypeButton;
    @Nullable private Button addDirectionButton;

    public VirtualComsConfigScreen(BlockPos pos, VirtualComsBlockEntity board) {
        super(Component.translatable("cc_virtual_coms.screen.title"));
        this.pos = pos;
        adopt(board);
    }

    public boolean matches(BlockPos other) {
        return pos.equals(other);
    }

    /**
     * The status, listener and connection fields are always overwritten. Only a new revision marks
     * the screen dirty, so a payload with the already seen revision (3 after 3) causes no reload,
     * while 4 after 3 does.
     */
    public void applyStatus(StatusPayload payload) {
        statusText = payload.status();
        listenerRunning = payload.listenerRunning();
        connectionCount = payload.connectionCount();
        if (payload.revision() != lastSeenRevision) {
            lastSeenRevision = payload.revision();
            dirty = true;
        }
    }

    /**
     * Field initializers run before the constructor body, so this -1 is replaced by the board's
     * revision when the constructor calls adopt.
     */
    private int lastSeenRevision = -1;

    /**
     * Replaces the COM id draft and the working list outright, so local edits that were not sent
     * are lost.
     */
    private void adopt(VirtualComsBlockEntity board) {
        comIdDraft = board.comId();
        working.clear();
        working.addAll(board.ports());
        statusText = board.status();
        lastSeenRevision = board.revision();
    }

    /**
     * The reload happens only when the client level holds this block entity at pos. Otherwise the
     * current working copy stays.
     */
    private void refreshFromBoard() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level != null
            && minecraft.level.getBlockEntity(pos) instanceof VirtualComsBlockEntity board) {
            adopt(board);
        }
    }

    /**
     * Values are looked up by port name, and "-" is used when the summary has no entry for a name.
     */
    private void refreshLiveValues() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        if (minecraft.level.getBlockEntity(pos) instanceof VirtualComsBlockEntity board) {
            Map<String, String> summary = board.valueSummary();
            rowValues.clear();
            for (SerialPort port : working) {
                rowValues.add(summary.getOrDefault(port.name(), "-"));
            }
            String boardStatus = board.status();
            // A null or blank board status leaves the current text, including local messages set
            // by addPort.
            if (boardStatus != null && !boardStatus.isBlank()) {
                statusText = boardStatus;
            }
        }
    }

    @Override
    protected void init() {
        // Integer division centres the fixed-size panel, and every widget position is offset from
        // left and top.
        left = (width - PANEL_WIDTH) / 2;
        top = (height - PANEL_HEIGHT) / 2;
        // The ports are reloaded before any row is built, so the rows match the latest
        // configuration.
        if (dirty) {
            refreshFromBoard();
            dirty = false;
        }
        // Values are filled right away on the first build, so rows don't show "-" until the first
        // tick interval has passed.
        if (rowValues.isEmpty() && !working.isEmpty()) {
            refreshLiveValues();
        }

        int x = left + 10;
        int y = top + 8;
        comIdBox = new EditBox(font, x + 100, y, 120, 18, Component.translatable("cc_virtual_coms.screen.com"));
        comIdBox.setMaxLength(32);
        comIdBox.setValue(comIdDraft);
        // The responder keeps the draft current, so a rebuild restores what was typed.
        comIdBox.setResponder(value -> comIdDraft = value);
        addRenderableWidget(comIdBox);
        addRenderableWidget(Button.builder(Component.translatable("cc_virtual_coms.screen.apply"),
            button -> sendConfiguration()).bounds(x + 226, y, 60, 18).build());

        int rowsTop = top + 52;
        // Ceiling division with at least one page: 7 ports give (7+5)/6 = 2 pages, and 0 ports
        // give max(1, 0) = 1.
        int maxPage = Math.max(1, (working.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE);
        // The page is clamped because removals or a Next click can leave it past the end. For
        // example, page 1 with 6 ports left becomes page 0.
        if (page >= maxPage) {
            page = maxPage - 1;
        }
        if (page < 0) {
            page = 0;
        }
        int first = page * ROWS_PER_PAGE;
        // Each button's lambda captures the absolute index into working, not the slot on the page.
        for (int slot = 0; slot < ROWS_PER_PAGE; slot++) {
            int index = first + slot;
            if (index >= working.size()) {
                break;
            }
            SerialPort port = working.get(index);
            int rowY = rowsTop + slot * ROW_HEIGHT;
            addRenderableWidget(Button.builder(Component.literal(port.type().serializedName()),
                button -> cycleType(index)).bounds(x + 108, rowY, 58, 17).build());
            addRenderableWidget(Button.builder(Component.literal(port.direction().serializedName()),
                button -> cycleDirection(index)).bounds(x + 170, rowY, 52, 17).tooltip(DIRECTION_TOOLTIP).build());
            // Shows "keep" when saveLastValue is true and "last" otherwise.
            addRenderableWidget(Button.builder(Component.literal(port.saveLastValue() ? "keep" : "last"),
                button -> toggleSaveLastValue(index)).bounds(x + 226, rowY, 46, 17).build());
            addRenderableWidget(Button.builder(Component.literal("X"), button -> removePort(index))
                .bounds(x + 276, rowY, 20, 17).build());
        }

        // The pager appears only when the ports fill more than one page.
        if (working.size() > ROWS_PER_PAGE) {
            addRenderableWidget(Button.builder(Component.translatable("cc_virtual_coms.screen.prev"),
                button -> {
                    page = Math.max(0, page - 1);
                    rebuildWidgets();
                }).bounds(x, top + 178, 52, 17).build());
            addRenderableWidget(Button.builder(Component.translatable("cc_virtual_coms.screen.next"),
                button -> {
                    // No upper bound is checked here, because the clamp in init corrects an
                    // overshoot during the rebuild.
                    page++;
                    rebuildWidgets();
                }).bounds(x + 58, top + 178, 52, 17).build());
        }

        int addY = top + 200;
        addNameBox = new EditBox(font, x, addY, 100, 18, Component.translatable("cc_virtual_coms.screen.name"));
        addNameBox.setMaxLength(48);
        addNameBox.setValue(addNameDraft);
        addNameBox.setResponder(value -> addNameDraft = value);
        addRenderableWidget(addNameBox);
        // The button relabels itself through setMessage, so the add row changes without a rebuild
        // and the name draft stays as it is.
        addTypeButton = addRenderableWidget(Button.builder(Component.literal(newPortType.serializedName()),
            button -> {
                newPortType = next(PortType.values(), newPortType);
                button.setMessage(Component.literal(newPortType.serializedName()));
            }).bounds(x + 106, addY, 58, 18).build());
        addDirectionButton = addRenderableWidget(Button.builder(Component.literal(newPortDirection.serializedName()),
            button -> {
                newPortDirection = next(PortDirection.values(), newPortDirection);
                button.setMessage(Component.literal(newPortDirection.serializedName()));
            }).bounds(x + 168, addY, 52, 18).tooltip(DIRECTION_TOOLTIP).build());
        addRenderableWidget(Button.builder(Component.translatable("cc_virtual_coms.screen.add"),
            button -> addPort()).bounds(x + 224, addY, 72, 18).build());
        addRenderableWidget(Button.builder(Component.translatable("cc_virtual_coms.screen.done"),
            button -> onClose()).bounds(left + PANEL_WIDTH - 70, top + PANEL_HEIGHT - 22, 60, 18).build());
    }

    /**
     * Wraps to the first constant after the last one, using the ordinal modulo the number of
     * constants.
     */
    private static <E extends Enum<E>> E next(E[] values, E current) {
        return values[(current.ordinal() + 1) % values.length];
    }

    /**
     * The entry is swapped for the withType result, the new list is sent, and the widgets are
     * rebuilt so the row labels show the new type.
     */
    private void cycleType(int index) {
        SerialPort port = working.get(index);
        working.set(index, port.withType(next(PortType.values(), port.type())));
        sendConfiguration();
        rebuildWidgets();
    }

    private void cycleDirection(int index) {
        SerialPort port = working.get(index);
        working.set(index, port.withDirection(next(PortDirection.values(), port.direction())));
        sendConfiguration();
        rebuildWidgets();
    }

    private void toggleSaveLastValue(int index) {
        SerialPort port = working.get(index);
        working.set(index, port.withSaveLastValue(!port.saveLastValue()));
        sendConfiguration();
        rebuildWidgets();
    }

    /**
     * The bounds check guards an index captured by a button built before the list changed.
     */
    private void removePort(int index) {
        if (index >= 0 && index < working.size()) {
            working.remove(index);
            sendConfiguration();
            rebuildWidgets();
        }
    }

    private void addPort() {
        // A blank or null draft falls back to a suggested name. A name that fails validation, or
        // that matches an existing port, only sets the status text and keeps the draft.
        String name = addNameDraft == null ? "" : addNameDraft.trim();
        if (name.isEmpty()) {
            name = suggestName();
        }
        if (!SerialPort.isValidName(name)) {
            statusText = "Invalid name '" + name + "'";
            return;
        }
        for (SerialPort existing : working) {
            if (existing.name().equals(name)) {
                statusText = "Terminal '" + name + "' already exists";
                return;
            }
        }
        working.add(new SerialPort(name, newPortType, newPortDirection));
        // The draft and the box are cleared only after the port has been added.
        addNameDraft = "";
        if (addNameBox != null) {
            addNameBox.setValue("");
        }
        sendConfiguration();
        rebuildWidgets();
    }

    /**
     * Returns the lowest free port_N. With port_1 and port_3 present, it returns port_2.
     */
    private String suggestName() {
        int index = 1;
        while (hasPort("port_" + index)) {
            index++;
        }
        return "port_" + index;
    }

    private boolean hasPort(String name) {
        for (SerialPort port : working) {
            if (port.name().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private void sendConfiguration() {
        // The payload carries the position, the current COM id draft and a copy of the working
        // list.
        PacketDistributor.sendToServer(new ConfigPayload(pos, comIdDraft, List.copyOf(working)));
    }

    /**
     * Drawn behind the widgets. The panel, the border lines, the column headers, the row names and
     * values, the hint and the status are all drawn here.
     */
    @Override
    public void renderBackground(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(guiGraphics, mouseX, mouseY, partialTick);
        int x0 = left;
        int y0 = top;
        int x1 = left + PANEL_WIDTH;
        int y1 = top + PANEL_HEIGHT;
        guiGraphics.fill(x0, y0, x1, y1, COLOR_PANEL);
        guiGraphics.fill(x0, y0, x1, y0 + 1, COLOR_BORDER);
        guiGraphics.fill(x0, y1 - 1, x1, y1, COLOR_BORDER);
        guiGraphics.fill(x0, y0, x0 + 1, y1, COLOR_BORDER);
        guiGraphics.fill(x1 - 1, y0, x1, y1, COLOR_BORDER);
        guiGraphics.drawString(font, title, x0 + 10, y0 - 12, COLOR_HEADER, true);
        guiGraphics.drawString(font, Component.translatable("cc_virtual_coms.screen.com"),
            x0 + 10, y0 + 13, COLOR_TEXT, false);

        int headerY = y0 + 42;
        guiGraphics.drawString(font, Component.translatable("cc_virtual_coms.screen.name"),
            x0 + 12, headerY, COLOR_MUTED, false);
        guiGraphics.drawString(font, Component.translatable("cc_virtual_coms.screen.type"),
            x0 + 110, headerY, COLOR_MUTED, false);
        guiGraphics.drawString(font, Component.translatable("cc_virtual_coms.screen.direction"),
            x0 + 172, headerY, COLOR_MUTED, false);
        guiGraphics.drawString(font, Component.translatable("cc_virtual_coms.screen.value"),
            x0 + VALUE_COLUMN_X, headerY, COLOR_MUTED, false);
        // Uses the same ceiling page count as init, so the label agrees with the pager.
        String pageLabel = Component.translatable("cc_virtual_coms.screen.page",
            page + 1, Math.max(1, (working.size() + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE)).getString();
        guiGraphics.drawString(font, Component.translatable("cc_virtual_coms.screen.ports").getString()
                + "  " + pageLabel,
            x0 + PANEL_WIDTH - 120, headerY, COLOR_HEADER, false);

        int rowsTop = y0 + 52;
        if (working.isEmpty()) {
            guiGraphics.drawString(font, Component.translatable("cc_virtual_coms.screen.empty"),
                x0 + 12, rowsTop + 4, COLOR_MUTED, false);
        } else {
            int first = page * ROWS_PER_PAGE;
            for (int slot = 0; slot < ROWS_PER_PAGE; slot++) {
                int index = first + slot;
                if (index >= working.size()) {
                    break;
                }
                SerialPort port = working.get(index);
                int rowY = rowsTop + slot * ROW_HEIGHT;
                // Even and odd slots get different translucent white fills, which makes the rows
                // alternate in shade.
                guiGraphics.fill(x0 + 8, rowY - 1, x0 + PANEL_WIDTH - 8, rowY + 17,
                    slot % 2 == 0 ? 0x18FFFFFF : 0x08FFFFFF);
                guiGraphics.drawString(font, trim(port.name(), 96), x0 + 12, rowY + 5, COLOR_TEXT, false);
                // rowValues can be shorter than working, for example right after a port is added,
                // so a missing index shows "-".
                String value = index < rowValues.size() ? rowValues.get(index) : "-";
                guiGraphics.drawString(font, trim(value, VALUE_COLUMN_WIDTH), x0 + VALUE_COLUMN_X, rowY + 5,
                    COLOR_VALUE, false);
            }
        }

        guiGraphics.drawString(font, Component.translatable("cc_virtual_coms.screen.hint").getString(),
            x0 + 10, top + 224, COLOR_HEADER, false);
        int statusY = top + PANEL_HEIGHT - 38;
        guiGraphics.drawString(font, trim(statusText, 260), x0 + 10, statusY, COLOR_MUTED, false);
        String socket;
        // The listener state is chosen in order: down first, then connected with a count above
        // zero, then disconnected.
        if (!listenerRunning) {
            socket = Component.translatable("cc_virtual_coms.screen.listenerDown").getString();
        } else if (connectionCount > 0) {
            socket = Component.translatable("cc_virtual_coms.screen.connected", connectionCount).getString();
        } else {
            socket = Component.translatable("cc_virtual_coms.screen.disconnected").getString();
        }
        guiGraphics.drawString(font,
            Component.translatable("cc_virtual_coms.screen.connection", socket).getString(),
            x0 + 10, statusY + 11, COLOR_MUTED, false);
    }

    /**
     * Null becomes an empty string. Text wider than the limit is cut to 6 pixels less and ends
     * with "...", so a 96 pixel limit cuts the name to 90 pixels.
     */
    private String trim(String value, int maxPixels) {
        if (value == null) {
            return "";
        }
        if (font.width(value) <= maxPixels) {
            return value;
        }
        return font.plainSubstrByWidth(value, maxPixels - 6) + "...";
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.render(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void tick() {
        super.tick();
        // The counter resets after every fifth tick, so live values refresh once per
        // LIVE_REFRESH_INTERVAL ticks.
        if (++liveRefreshCounter >= LIVE_REFRESH_INTERVAL) {
            liveRefreshCounter = 0;
            refreshLiveValues();
        }
        // rebuildWidgets runs init, which sees dirty still set, reloads from the block entity and
        // clears the flag. The line after it clears the flag again.
        if (dirty) {
            rebuildWidgets();
            dirty = false;
        }
    }

    @Override
    public void onClose() {
        // The screen is passed to VirtualComsClientHooks.forget before the normal close runs.
        VirtualComsClientHooks.forget(this);
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }
}
