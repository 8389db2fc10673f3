package de.vallenix.purelog.core.options;

import de.vallenix.purelog.core.LogSettings;
import de.vallenix.purelog.core.ServerLogSettings;
import de.vallenix.purelog.gui.view.GuiInput;
import de.vallenix.purelog.gui.view.GuiRenderer;
import de.vallenix.purelog.gui.view.widgets.ButtonWidget;
import de.vallenix.purelog.gui.view.widgets.DropdownWidget;
import de.vallenix.purelog.gui.view.widgets.HelpIconWidget;
import de.vallenix.purelog.gui.view.widgets.SliderWidget;
import de.vallenix.purelog.gui.view.widgets.SwitchWidget;
import de.vallenix.purelog.internal.puresync.PureSync;
import de.vallenix.purelog.internal.puresync.render.PSTint;
import de.vallenix.purelog.internal.puresync.resource.PSResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Renders one {@link OptionEntry} at a given position. Stateful widgets
 * (switches, sliders, dropdowns) are kept in a per-screen cache so they
 * can retain interaction state across frames.
 *
 * <p>The cache is keyed by {@link #cacheKey(OptionEntry)} — the entry's field,
 * or an order-based key for entries without a field. Pseudo-list rows do not
 * ride this cache; their state lives in {@link PseudoListState} keyed by cacheKey.
 */
public final class OptionRenderer {

  public static final int COLOR_LABEL          = 0xFFE0E0E0;
  public static final int COLOR_ADVANCED       = 0xFF00B4D8;
  public static final int COLOR_SERVER         = 0xFF60A5FA;
  public static final int COLOR_DIRTY_MARKER   = 0xFFFF8C00;
  public static final int COLOR_HEADING        = 0xFFFFFFFF;
  public static final int COLOR_DIVIDER        = 0xFF303030;
  public static final int COLOR_ERROR          = 0xFFFF5555;
  public static final int COLOR_DIM            = 0xFF909090;

  /** Permission category value that triggers server-lock behaviour. */
  public static final int PERMISSION_CAT_SERVER = 1;

  /** Gates editing of server-side widgets. */
  private static volatile boolean canEditServerOptions = true;

  private static final PSResource ICON_EXTRA =
      PureSync.resource("purelog", "textures/gui/extrasettings.png").value();
  private static final PSResource ICON_EDIT =
      PureSync.resource("purelog", "textures/gui/edit_icon_32.png").value();
  private static final PSResource ICON_DELETE =
      PureSync.resource("purelog", "textures/gui/delete_icon_32.png").value();

  private static final int ROW_H     = 16;
  private static final int ROW_GAP   = 4;
  // Layout widths for the leading elements of a row.
  private static final int EXTRA_ICON  = 12;
  private static final int HELP_W      = 12;
  private static final int HELP_GAP    = 6;
  private static final int SWITCH_W    = 32;
  private static final int DIRTY_RESERVE_W = 6;   // bullet-width placeholder when clean
  private static final int SLIDER_EXTRA_H = 6;

  public static void setCanEditServerOptions(boolean can) { canEditServerOptions = can; }
  public static boolean canEditServerOptions()             { return canEditServerOptions; }

  /**
   * One pending tooltip, queued during entry render and drawn later by the
   * owning screen.
   */
  public static final class TooltipHit {
    /**
     * Coordinates are the top-left of the help icon the tooltip belongs to.
     */
    public final int x, y;
    public final String text;
    public TooltipHit(int x, int y, String text) { this.x = x; this.y = y; this.text = text; }
  }

  /**
   * Stable cacheKey helper exposed for screens that need to compare widget state
   * outside the renderer. Must match the key used internally by {@link #render}.
   */
  public static String cacheKey(OptionEntry e) {
    if (e == null) return null;
    // Entries without a field are keyed by order, so two such entries with the same order share
    // one cache slot.
    return e.field() != null ? e.field() : "#anon_" + e.order();
  }

  /**
   * Per-row callbacks owned by the parent screen.
   */
  public interface RowCallbacks {
    void onPosition(OptionEntry e);
    void onReset(OptionEntry e);
    /**
     * Dispatch for single action-button rows. Screens that don't host action
     * buttons can leave the default no-op.
     */
    default void onButton(OptionEntry e) {}

    /**
     * Fired when the {@code activeProfileId} dropdown selects a new numeric value.
     * Default is no-op.
     */
    default void onActiveProfileChanged(int id) {}

    /**
     * Fired when a pseudo-list row enters editing or a new row is added.
     */
    default void onPseudoListChanged() {}

    /**
     * Fired by a pseudo-list row's delete icon. Default no-op.
     */
    default void onPseudoRowDeleteRequested(String pseudoListKey, int rowIdx) {}
  }

  private OptionRenderer() {}

  /**
   * @param e        option to render
   * @param r        renderer
   * @param in       input
   * @param editClient visible UI state (rendered-from)
   * @param editServer visible server state
   * @param clientSnapshot saved state; used for dirty comparison
   * @param serverSnapshot paired with {@code clientSnapshot}
   * @param widgetCache screen-managed map of stateful widgets keyed by cacheKey
   * @param cx       left content edge (already including page padding)
   * @param cy       current Y cursor
   * @param cw       available width to the right of {@code cx}
   * @return the Y position after this entry
   */
  public static int render(OptionEntry e,
                           GuiRenderer r,
                           GuiInput in,
                           LogSettings client,
                           ServerLogSettings server,
                           LogSettings editClient,
                           ServerLogSettings editServer,
                           LogSettings clientSnapshot,
                           ServerLogSettings serverSnapshot,
                           Map<String, Object> widgetCache,
                           Map<String, int[]> widgetHitboxes,
                           RowCallbacks callbacks,
                           List<ButtonWidget> frameButtons,
                           Map<String, PseudoListState> pseudoLists,
                           List<TooltipHit> tooltipHits,
                           int cx, int cy, int cw) {
    // A null entry still takes one row (20 px), so callers that loop entries keep their spacing.
    if (e == null) return cy + ROW_H + ROW_GAP;

    if (OptionRegistry.isBroken(e)) {
      return renderBroken(r, cx, cy, cw);
    }

    return switch (e.kind()) {
      case SECTION -> renderSection(r, e, cx, cy, cw);
      case DIVIDER -> renderDivider(r, e, cx, cy, cw);
      case SPACER  -> renderSpacer(e, cy);
      case OPTION  -> renderOption(e, r, in, editClient, editServer,
          clientSnapshot, serverSnapshot,
          widgetCache, callbacks, frameButtons, pseudoLists, tooltipHits, cx, cy, cw);
      default -> throw new IllegalStateException("Unexpected value");
    };
  }

  private static int renderSection(GuiRenderer r, OptionEntry e, int cx, int cy, int cw) {
    // An empty or missing label key draws nothing, and the section takes only 2 * ROW_GAP = 8 px.
    String label = (e.sectionLabelKey() == null || e.sectionLabelKey().isEmpty())
        ? null
        : PureSync.textTranslatable(e.sectionLabelKey()).value().getString();
    int y = cy + ROW_GAP;
    if (label != null && !label.isEmpty()) {
      r.drawText(label, cx, y, COLOR_HEADING);
      // The underline sits 13 px below the heading and is at least 80 px wide. A labelled section
      // advances 4 + 18 + 4 = 26 px.
      int w = Math.max(80, r.textWidth(label));
      r.drawRect(cx, y + 13, w, 1, COLOR_DIVIDER);
      y += ROW_H + 2;
    }
    return y + ROW_GAP;
  }

  private static int renderDivider(GuiRenderer r, OptionEntry e, int cx, int cy, int cw) {
    int gapAbove = Math.max(0, e.gapAbove());
    int gapBelow = Math.max(0, e.gapBelow());
    int y = cy + gapAbove;
    r.drawRect(cx, y, cw, 1, COLOR_DIVIDER);
    // Negative gaps are clamped to 0. Example: gapAbove 3 and gapBelow 5 return cy + 3 + 1 + 5 + 2
    // = cy + 11; the trailing 2 is fixed padding.
    return y + 1 + gapBelow + 2;
  }

  private static int renderSpacer(OptionEntry e, int cy) {
    // A negative height is clamped, so a spacer never moves the cursor upward.
    return cy + Math.max(0, e.height());
  }

  private static int renderBroken(GuiRenderer r, int cx, int cy, int cw) {
    String t = PureSync.textTranslatable("purelog.options.error.entry").value().getString();
    r.drawText(t, cx, cy + 3, COLOR_ERROR);
    return cy + ROW_H + ROW_GAP;
  }

  private static int renderOption(OptionEntry e,
                                  GuiRenderer r,
                                  GuiInput in,
                                  LogSettings editClient,
                                  ServerLogSettings editServer,
                                  LogSettings clientSnapshot,
                                  ServerLogSettings serverSnapshot,
                                  Map<String, Object> widgetCache,
                                  RowCallbacks callbacks,
                                  List<ButtonWidget> frameButtons,
                                  Map<String, PseudoListState> pseudoLists,
                                  List<TooltipHit> tooltipHits,
                                  int cx, int cy, int cw) {
    return switch (e.widget()) {
      case SWITCH -> renderSwitch(e, r, in, editClient, editServer, clientSnapshot, serverSnapshot, widgetCache, tooltipHits, cx, cy, cw);
      case SLIDER -> renderSlider(e, r, in, editClient, editServer, clientSnapshot, serverSnapshot, widgetCache, tooltipHits, cx, cy, cw);
      case DROPDOWN -> renderDropdown(e, r, in, editClient, editServer, clientSnapshot, serverSnapshot, widgetCache, tooltipHits, callbacks, cx, cy, cw);
      case BUTTON_ROW -> renderButtonRow(e, r, in, editClient, editServer, clientSnapshot, serverSnapshot, callbacks, frameButtons, tooltipHits, cx, cy, cw);
      case PSEUDO_LIST -> renderPseudoList(e, r, in, editClient, editServer, pseudoLists, frameButtons, tooltipHits, callbacks, cx, cy, cw);
      case BUTTON -> renderActionButton(e, r, in, callbacks, frameButtons, tooltipHits, cx, cy, cw);
      default -> renderPlaceholder(e, r, cx, cy);
    };
  }

  /**
   * Single-button action row. The button's text and tooltip come from the
   * option's own I18N keys, and the click delegates to
   * {@link RowCallbacks#onButton(OptionEntry)} which the parent screen maps to
   * the right action.
   */
  private static int renderActionButton(OptionEntry e, GuiRenderer r, GuiInput in,
                                        RowCallbacks callbacks,
                                        List<ButtonWidget> frameButtons,
                                        List<TooltipHit> tooltipHits,
                                        int cx, int cy, int cw) {
    boolean adv = e.mode() == OptionMode.ADVANCED;
    int x = cx;
    if (adv) {
      r.drawTexture(ICON_EXTRA, x, cy + 2, EXTRA_ICON, EXTRA_ICON, PSTint.WHITE);
      // The cursor advances a full ROW_H past the 12 px icon, leaving a 4 px gap.
      x += ROW_H;
    }

    String label = PureSync.textTranslatable(e.labelKey()).value().getString();
    int btnW = r.textWidth(label) + 24;
    int btnH = ROW_H;
    ButtonWidget btn = new ButtonWidget(label, () -> {
      if (callbacks != null) callbacks.onButton(e);
    });
    btn.setBounds(x, cy, btnW, btnH);
    // Per-option tooltip from the option's own keys; skipped when the key
    // has no translation.
    if (e.tooltipKey() != null && !e.tooltipKey().isEmpty()) {
      String tip = PureSync.textTranslatable(e.tooltipKey()).value().getString();
      // A translation equal to the key itself is treated as missing.
      if (tip != null && !tip.isEmpty() && !tip.equals(e.tooltipKey())) {
        btn.setTooltip(tip);
      }
    }
    btn.render(r, in);
    if (frameButtons != null) frameButtons.add(btn);
    setLastRenderedEndX(x + btnW);
    return cy + ROW_H + ROW_GAP;
  }

  /**
   * Draws the (?) help icon at (x, y) and queues its tooltip text, if the
   * option has a translated tooltip, into {@code tooltipHits}.
   */
  private static void drawHelp(GuiRenderer r, GuiInput in, OptionEntry e, List<TooltipHit> tooltipHits, int x, int y) {
    HelpIconWidget help = new HelpIconWidget();
    help.setPosition(x, y);
    help.render(r, in);

    if (tooltipHits == null) return;
    if (e.tooltipKey() == null || e.tooltipKey().isEmpty()) return;
    String text = PureSync.textTranslatable(e.tooltipKey()).value().getString();
    // This uses the same missing-translation test as the action button: empty, or equal to the
    // key.
    if (text == null || text.isEmpty() || text.equals(e.tooltipKey())) return;
    tooltipHits.add(new TooltipHit(x, y, text));
  }

  private static int renderSwitch(OptionEntry e,
                                  GuiRenderer r,
                                  GuiInput in,
                                  LogSettings editClient,
                                  ServerLogSettings editServer,
                                  LogSettings clientSnapshot,
                                  ServerLogSettings serverSnapshot,
                                  Map<String, Object> widgetCache,
                                  List<TooltipHit> tooltipHits,
                                  int cx, int cy, int cw) {
    boolean adv = e.mode() == OptionMode.ADVANCED;
    boolean isServer = e.permissionCat() == PERMISSION_CAT_SERVER;
    // Client options are always editable. Server options follow the global gate.
    boolean editable = !isServer || canEditServerOptions;

    String key = cacheKey(e);
    // One cache key must always map to the same widget type. A slot holding a different widget
    // would fail this cast.
    SwitchWidget sw = (SwitchWidget) widgetCache.get(key);
    if (sw == null) {
      boolean cur = readBool(e, editClient, editServer);
      // The switch writes "true" or "false" as text. readBool accepts any case of "true" and
      // treats everything else, including null, as false.
      sw = new SwitchWidget(cur, value -> OptionBinder.set(e, editClient, editServer, String.valueOf(value)));
      widgetCache.put(key, sw);
    } else {
      // The value is re-read every frame, so changes made to the edit state outside this widget
      // still show.
      sw.setValue(readBool(e, editClient, editServer));
    }
    sw.setEnabled(editable);

    String label = PureSync.textTranslatable(e.labelKey()).value().getString();
    int x = cx;
    if (adv) {
      r.drawTexture(ICON_EXTRA, x, cy + 2, EXTRA_ICON, EXTRA_ICON, PSTint.WHITE);
      x += ROW_H;
    }
    if (isDirty(e, editClient, editServer, clientSnapshot, serverSnapshot)) {
      r.drawText("•", x, cy + 2, COLOR_DIRTY_MARKER);
    }
    // The reserve is added whether or not the bullet is drawn, so labels do not shift when an
    // option turns dirty.
    x += DIRTY_RESERVE_W;
    drawHelp(r, in, e, tooltipHits, x, cy + 2);
    x += HELP_W + HELP_GAP;
    int labelColor = isServer ? COLOR_SERVER : (adv ? COLOR_ADVANCED : COLOR_LABEL);
    r.drawText(label, x, cy + 2, labelColor);
    int swX = x + r.textWidth(label) + 8;
    sw.setPosition(swX, cy);
    sw.render(r, in);

    String stateText = sw.value() ? "AN" : "AUS";
    r.drawText(stateText, swX + SWITCH_W + 6, cy + 4, sw.stateTextColor());
    setLastRenderedEndX(swX + SWITCH_W + 6 + r.textWidth(stateText));
    return cy + ROW_H + ROW_GAP;
  }

  private static int renderSlider(OptionEntry e,
                                  GuiRenderer r,
                                  GuiInput in,
                                  LogSettings editClient,
                                  ServerLogSettings editServer,
                                  LogSettings clientSnapshot,
                                  ServerLogSettings serverSnapshot,
                                  Map<String, Object> widgetCache,
                                  List<TooltipHit> tooltipHits,
                                  int cx, int cy, int cw) {
    boolean adv = e.mode() == OptionMode.ADVANCED;
    boolean isServer = e.permissionCat() == PERMISSION_CAT_SERVER;
    boolean editable = !isServer || canEditServerOptions;

    String key = cacheKey(e);
    SliderWidget sl = (SliderWidget) widgetCache.get(key);
    if (sl == null) {
      // Label, suffix, layout and max width are set only when the widget is created, not on later
      // frames.
      sl = new SliderWidget(e.min(), e.max(), readInt(e, editClient, editServer),
          value -> OptionBinder.set(e, editClient, editServer, String.valueOf(value)));
      sl.setLabel(PureSync.textTranslatable(e.labelKey()).value().getString());
      sl.setSuffix("");
      sl.setLayout(SliderWidget.Layout.BOTTOM);
      sl.setMaxWidth(220);
      widgetCache.put(key, sl);
    } else {
      sl.setValue(readInt(e, editClient, editServer));
    }
    sl.setEnabled(editable);

    int x = cx;
    if (adv) {
      r.drawTexture(ICON_EXTRA, x, cy + 2, EXTRA_ICON, EXTRA_ICON, PSTint.WHITE);
      x += ROW_H;
    }
    if (isDirty(e, editClient, editServer, clientSnapshot, serverSnapshot)) {
      r.drawText("•", x, cy + 2, COLOR_DIRTY_MARKER);
    }
    x += DIRTY_RESERVE_W;
    drawHelp(r, in, e, tooltipHits, x, cy + 2);
    x += HELP_W + HELP_GAP;

    sl.setLabelColor(isServer ? COLOR_SERVER : (adv ? COLOR_ADVANCED : COLOR_LABEL));
    sl.setValueColor(0xFFFFFFFF);
    // The width is the smaller of the remaining room and the slider's max. Example: an advanced
    // row with cw = 300 has x - cx = 40, so min(260, 220) = 220.
    int sliderW = Math.min(cw - (x - cx), sl.maxWidth());
    // The slider is drawn 22 px tall, taller than ROW_H, so the return below adds SLIDER_EXTRA_H
    // and 2 more: cy + 28.
    sl.setBounds(x, cy, sliderW, 22);
    sl.render(r, in);

    setLastRenderedEndX(x + sliderW);
    return cy + ROW_H + SLIDER_EXTRA_H + ROW_GAP + 2;
  }

  /**
   * Single-line dropdown row.
   *
   * <p>The dropdown bar and its open-list are rendered directly by the
   * {@link DropdownWidget}; we just place it here and update its fields.
   */
  private static int renderDropdown(OptionEntry e,
                                    GuiRenderer r,
                                    GuiInput in,
                                    LogSettings editClient,
                                    ServerLogSettings editServer,
                                    LogSettings clientSnapshot,
                                    ServerLogSettings serverSnapshot,
                                    Map<String, Object> widgetCache,
                                    List<TooltipHit> tooltipHits,
                                    RowCallbacks callbacks,
                                    int cx, int cy, int cw) {
    boolean adv = e.mode() == OptionMode.ADVANCED;
    boolean isServer = e.permissionCat() == PERMISSION_CAT_SERVER;

    // Non-empty dynamic options take precedence over the entry's static label keys and values.
    List<OptionRegistry.DynamicOption> dyn = OptionRegistry.dynamicOptionsFor(e.field());
    List<String> labels = new ArrayList<>();
    List<String> tooltipsDyn = new ArrayList<>();
    List<String> valuesDyn = new ArrayList<>();
    if (dyn != null && !dyn.isEmpty()) {
      for (OptionRegistry.DynamicOption o : dyn) {
        // A null label becomes empty text so labels keep the same size and order as the values.
        labels.add(o.label == null ? "" : o.label);
        tooltipsDyn.add(o.tooltip);
        valuesDyn.add(o.value);
      }
    } else {
      for (String lk : e.optionLabelKeys()) {
        labels.add(PureSync.textTranslatable(lk).value().getString());
      }
    }

    // Disabled iff server-locked (permission gate).
    boolean editable = !isServer || canEditServerOptions;

    String key = cacheKey(e);
    DropdownWidget dd = (DropdownWidget) widgetCache.get(key);
    if (dd == null) {
      // The cached widget keeps this lambda from the frame that created it, so the index is
      // resolved against the dynamic options read again at selection time, matching the labels
      // rebuilt on each frame.
      dd = new DropdownWidget(idx -> {
        String newValue;
        List<OptionRegistry.DynamicOption> dynNow = OptionRegistry.dynamicOptionsFor(e.field());
        if (dynNow != null && !dynNow.isEmpty()) {
          // Out-of-range indices are ignored, and no value is written.
          if (idx < 0 || idx >= dynNow.size()) return;
          newValue = dynNow.get(idx).value;
        } else {
          if (idx < 0 || idx >= e.optionValues().size()) return;
          newValue = e.optionValues().get(idx);
        }
        OptionBinder.set(e, editClient, editServer, newValue);
        // The active-profile selector also notifies the screen with the numeric id.
        if ("activeProfileId".equals(e.field()) && callbacks != null) {
          try {
            // A non-numeric value is still stored; only the notification is skipped.
            int newId = Integer.parseInt(newValue);
            callbacks.onActiveProfileChanged(newId);
          } catch (NumberFormatException ignored) {}
        }
      });
      dd.setLabels(labels);
      if (dyn != null) {
        dd.setTooltips(tooltipsDyn);
      }
      widgetCache.put(key, dd);
    } else {
      dd.setLabels(labels);
      if (dyn != null) {
        dd.setTooltips(tooltipsDyn);
      }
    }
    // The selection is re-synced every frame. No value or no match selects index 0.
    dd.setSelected(currentDropdownIndex(e, editClient, editServer, dyn));
    if (!editable) {
      // The flag count follows the same source that built the labels.
      int n = (dyn != null && !dyn.isEmpty()) ? valuesDyn.size() : e.optionValues().size();
      boolean[] allDisabled = new boolean[n];
      for (int i = 0; i < n; i++) allDisabled[i] = true;
      dd.setDisabledFlags(allDisabled);
      // The list is forced closed while locked, so it cannot stay open.
      dd.setOpen(false);
    }

    String label = PureSync.textTranslatable(e.labelKey()).value().getString() + ":";
    int x = cx;
    if (adv) {
      r.drawTexture(ICON_EXTRA, x, cy + 2, EXTRA_ICON, EXTRA_ICON, PSTint.WHITE);
      x += ROW_H;
    }
    if (isDirty(e, editClient, editServer, clientSnapshot, serverSnapshot)) {
      r.drawText("•", x, cy + 2, COLOR_DIRTY_MARKER);
    }
    x += DIRTY_RESERVE_W;
    drawHelp(r, in, e, tooltipHits, x, cy + 2);
    x += HELP_W + HELP_GAP;
    r.drawText(label, x, cy + 2, isServer ? COLOR_SERVER : (adv ? COLOR_ADVANCED : COLOR_LABEL));
    int ddX = x + r.textWidth(label) + 8;
    // Let the dropdown decide its own width from the remaining row budget.
    dd.setBoundsAutoWidth(r, ddX, cy, (cx + cw) - ddX - 4);
    dd.render(r, in);

    setLastRenderedEndX(ddX + dd.width());
    // Reserve room for the open-list so following widgets don't collide with it.
    return cy + Math.max(ROW_H, dd.openListHeight() + ROW_H) + ROW_GAP;
  }

  /**
   * Two-button row (position + reset overlay). Clicks dispatch back through
   * the {@link RowCallbacks} so the parent screen remains the single owner of
   * overlay state.
   */
  private static int renderButtonRow(OptionEntry e,
                                     GuiRenderer r,
                                     GuiInput in,
                                     LogSettings editClient,
                                     ServerLogSettings editServer,
                                     LogSettings clientSnapshot,
                                     ServerLogSettings serverSnapshot,
                                     RowCallbacks callbacks,
                                     List<ButtonWidget> frameButtons,
                                     List<TooltipHit> tooltipHits,
                                     int cx, int cy, int cw) {
    boolean adv = e.mode() == OptionMode.ADVANCED;
    int x = cx;
    if (adv) {
      r.drawTexture(ICON_EXTRA, x, cy + 2, EXTRA_ICON, EXTRA_ICON, PSTint.WHITE);
      x += ROW_H;
    }
    if (isDirty(e, editClient, editServer, clientSnapshot, serverSnapshot)) {
      r.drawText("•", x, cy + 2, COLOR_DIRTY_MARKER);
    }
    x += DIRTY_RESERVE_W;

    // Tooltips are only set when the key has a translation.
    String posTip   = (e.tooltipKey() == null || e.tooltipKey().isEmpty()) ? null
        : PureSync.textTranslatable(e.tooltipKey()).value().getString();
    // A tooltip that is empty or equal to its key is not attached.
    boolean hasPosTip   = posTip != null   && !posTip.isEmpty()   && !posTip.equals(e.tooltipKey());
    String resetTipKey = "purelog.settings.overlay.reset.tooltip";
    String resetTip  = PureSync.textTranslatable(resetTipKey).value().getString();
    boolean hasResetTip = resetTip != null && !resetTip.isEmpty() && !resetTip.equals(resetTipKey);

    // -- Button 1: Position -------------------------------------------------
    String posLabel = PureSync.textTranslatable("purelog.settings.overlay.position").value().getString();
    int posW = r.textWidth(posLabel) + 16;
    ButtonWidget posBtn = new ButtonWidget(posLabel, () -> {
      if (callbacks != null) callbacks.onPosition(e);
    });
    posBtn.setBackgroundColors(0xFF1A2A4A, 0xFF2A3A6A);
    if (hasPosTip) posBtn.setTooltip(posTip);
    posBtn.setBounds(x, cy, posW, ROW_H);
    posBtn.render(r, in);
    if (frameButtons != null) frameButtons.add(posBtn);
    // This leaves an 8 px gap between the position and reset buttons.
    x += posW + 8;

    // -- Button 2: Reset overlays -------------------------------------------
    String resetLabel = PureSync.textTranslatable("purelog.settings.overlay.reset").value().getString();
    int resetW = r.textWidth(resetLabel) + 16;
    ButtonWidget resetBtn = new ButtonWidget(resetLabel, () -> {
      if (callbacks != null) callbacks.onReset(e);
    });
    resetBtn.setBackgroundColors(0xFF4A1A1A, 0xFF6A2A2A);
    if (hasResetTip) resetBtn.setTooltip(resetTip);
    resetBtn.setBounds(x, cy, resetW, ROW_H);
    resetBtn.render(r, in);
    if (frameButtons != null) frameButtons.add(resetBtn);

    setLastRenderedEndX(x + resetW);
    return cy + ROW_H + ROW_GAP;
  }

  private static int renderPseudoList(OptionEntry e,
                                      GuiRenderer r,
                                      GuiInput in,
                                      LogSettings editClient,
                                      ServerLogSettings editServer,
                                      Map<String, PseudoListState> pseudoLists,
                                      List<ButtonWidget> frameButtons,
                                      List<TooltipHit> tooltipHits,
                                      RowCallbacks callbacks,
                                      int cx, int cy, int cw) {
    boolean adv = e.mode() == OptionMode.ADVANCED;
    boolean isServer = e.permissionCat() == PERMISSION_CAT_SERVER;

    String cacheKey = cacheKey(e);
    // With no map, the state lives only for this call. Rows are then rebuilt from the source every
    // frame, and edits, the add button and the snapshot are not kept.
    PseudoListState st = pseudoLists == null ? null : pseudoLists.get(cacheKey);
    if (st == null) {
      st = new PseudoListState();
      st.entry = e;
      if (pseudoLists != null) pseudoLists.put(cacheKey, st);
    }
    final PseudoListState stFinal = st;

    // Build edit-view rows from the live source list (copied into text boxes,
    // so the live list is not mutated here).
    List<String> source = isServer
        ? (editServer == null ? Collections.emptyList() : editServer.getServerPseudoMods())
        : (editClient == null ? Collections.emptyList() : editClient.getPseudoMods());
    // The source list is read only while the state is uninitialized. Later changes to it do not
    // show until this state is replaced.
    if (!st.initialized) {
      st.rows.clear();
      for (String v : source) {
        PseudoListState.Row row = new PseudoListState.Row();
        // Null list values become empty text boxes.
        row.box.setText(v == null ? "" : v);
        row.box.setMaxLength(120);
        // Rows start read-only; only the edit icon or the add button enables one.
        row.box.setEnabled(false);
        st.rows.add(row);
      }
      // The snapshot is taken after the rows are built, so isDirty compares against the list as
      // loaded rather than an empty one.
      st.captureSnapshot();
      st.initialized = true;
    }

    // Server-side lists are read-only unless server edits are allowed.
    boolean editable = !isServer || canEditServerOptions;

    int x = cx;
    int y = cy;
    if (adv) {
      r.drawTexture(ICON_EXTRA, x, y + 2, EXTRA_ICON, EXTRA_ICON, PSTint.WHITE);
      x += ROW_H;
    }
    // Dirtiness here comes from the list state's own snapshot, not from the settings snapshots
    // that isDirty(...) compares.
    if (st.isDirty()) {
      r.drawText("•", x, y + 2, COLOR_DIRTY_MARKER);
    }
    x += DIRTY_RESERVE_W;
    drawHelp(r, in, e, tooltipHits, x, y + 2);
    x += HELP_W + HELP_GAP;
    String title = PureSync.textTranslatable(e.labelKey()).value().getString();
    r.drawText(title, x, y + 2, isServer ? COLOR_SERVER : (adv ? COLOR_ADVANCED : COLOR_LABEL));
    y += ROW_H + 2;

    // Rows: a text box starting at cx, followed by the edit/delete icon zone.
    final int rowH = ROW_H + 2;
    final int iconSize = EXTRA_ICON;
    final int iconGap = 4;
    // Two 12 px icons plus a 4 px gap make 28 px.
    final int iconZoneW = iconSize * 2 + iconGap;
    for (int i = 0; i < st.rows.size(); i++) {
      PseudoListState.Row row = st.rows.get(i);
      final int idx = i;
      // Row width: full slot minus icon zone minus 4px right margin so
      // it ends clearly before the edit/delete buttons.
      int listW = cw - iconZoneW - 4;
      row.box.setEnabled(row.editing);
      // Focus is touched only when it differs from the editing flag.
      if (row.box.isFocused() != row.editing) row.box.setFocused(row.editing);
      row.box.setBounds(cx, y, listW - 2, ROW_H);
      row.box.render(r, in);

      // Edit icon button — click selects THIS row for inline editing,
      // deselecting any other row in the list.
      int editX = cx + listW + 4;
      int delX  = editX + iconSize + 4;
      int iconY = y + 2;
      r.drawTexture(ICON_EDIT, editX, iconY, iconSize, iconSize, editable ? PSTint.WHITE : PSTint.DIM_40);
      r.drawTexture(ICON_DELETE, delX, iconY, iconSize, iconSize, editable ? PSTint.WHITE : PSTint.DIM_40);
      // Click targets exist only when editable. Otherwise the icons are drawn dimmed and are
      // inert. The buttons have empty text and are never rendered here; they only register hit
      // areas through frameButtons.
      if (frameButtons != null && editable) {
        ButtonWidget editBtn = new ButtonWidget("", () -> {
          // Edit the picked row; lock all other rows to prevent two rows editing at once.
          for (int j = 0; j < stFinal.rows.size(); j++) {
            // Only one row is editing at a time. The picked row is enabled and focused, and any
            // other editing row is locked.
            PseudoListState.Row other = stFinal.rows.get(j);
            if (j == idx) {
              if (!other.editing) {
                other.editing = true;
                // editOriginal is recorded only when a row enters editing, so clicking edit again
                // on the same row keeps the first original text.
                other.editOriginal = other.box.text();
              }
              other.box.setEnabled(true);
              other.box.setFocused(true);
            } else if (other.editing) {
              other.editing = false;
              other.box.setEnabled(false);
              other.box.setFocused(false);
            }
          }
          if (callbacks != null) callbacks.onPseudoListChanged();
        });
        editBtn.setBounds(editX, iconY, iconSize, iconSize);
        frameButtons.add(editBtn);

        ButtonWidget delBtn = new ButtonWidget("", () -> {
          // The index is the row's position in this frame; the screen resolves it against the list
          // keyed by cacheKey.
          if (callbacks != null) callbacks.onPseudoRowDeleteRequested(cacheKey, idx);
        });
        delBtn.setBounds(delX, iconY, iconSize, iconSize);
        frameButtons.add(delBtn);
      }
      y += rowH;
    }

    // "+" add button. New rows are appended at the bottom and immediately
    // enter editing mode. Lock all other rows.
    if (st.addButton == null) {
      st.addButton = new ButtonWidget(PureSync.textTranslatable("purelog.settings.logdetection.add").value().getString(), () -> {
        // Adding locks every existing row, so only the new row is editing.
        for (PseudoListState.Row other : stFinal.rows) {
          other.editing = false;
          other.box.setEnabled(false);
          other.box.setFocused(false);
        }
        PseudoListState.Row row = new PseudoListState.Row();
        row.box.setText("");
        row.box.setMaxLength(120);
        row.editing = true;
        row.editOriginal = "";
        row.box.setEnabled(true);
        row.box.setFocused(true);
        stFinal.rows.add(row);
        if (callbacks != null) callbacks.onPseudoListChanged();
      });
      st.addButton.setBackgroundColors(0xFF1E5A1E, 0xFF2A7A2A);
    }
    int addW = r.textWidth(PureSync.textTranslatable("purelog.settings.logdetection.add").value().getString()) + 16;
    if (editable) {
      st.addButton.setBounds(cx, y, addW, ROW_H);
      st.addButton.render(r, in);
      if (frameButtons != null) frameButtons.add(st.addButton);
      // With no add button, the list still ends with a 4 px gap.
      y += ROW_H + 4;
    } else {
      y += 4;
    }
    return y;
  }

  private static int renderPlaceholder(OptionEntry e, GuiRenderer r, int cx, int cy) {
    String label = PureSync.textTranslatable(e.labelKey()).value().getString();
    r.drawText("[?] " + label, cx, cy + 3, COLOR_DIM);
    return cy + ROW_H + ROW_GAP;
  }

  private static boolean readBool(OptionEntry e, LogSettings client, ServerLogSettings server) {
    // A null value compares false, so missing options read as off.
    return "true".equalsIgnoreCase(OptionBinder.get(e, client, server));
  }

  private static int readInt(OptionEntry e, LogSettings client, ServerLogSettings server) {
    String raw = OptionBinder.get(e, client, server);
    // A missing or non-numeric value falls back to the entry's default.
    if (raw == null) return e.defaultValue();
    try { return Integer.parseInt(raw); } catch (NumberFormatException ex) { return e.defaultValue(); }
  }

  private static int currentDropdownIndex(OptionEntry e, LogSettings client, ServerLogSettings server) {
    return currentDropdownIndex(e, client, server, null);
  }

  private static int currentDropdownIndex(OptionEntry e, LogSettings client, ServerLogSettings server,
                                          List<OptionRegistry.DynamicOption> dyn) {
    String v = OptionBinder.get(e, client, server);
    if (v == null) return 0;
    if (dyn != null && !dyn.isEmpty()) {
      for (int i = 0; i < dyn.size(); i++) {
        String dv = dyn.get(i).value;
        if (dv != null && dv.equalsIgnoreCase(v)) return i;
      }
      return 0;
    }
    List<String> vals = e.optionValues();
    for (int i = 0; i < vals.size(); i++) {
      if (vals.get(i).equalsIgnoreCase(v)) return i;
    }
    return 0;
  }

  private static boolean isDirty(OptionEntry e,
                                  LogSettings editClient, ServerLogSettings editServer,
                                  LogSettings clientSnap, ServerLogSettings serverSnap) {
    String cur = OptionBinder.get(e, editClient, editServer);
    String old = OptionBinder.get(e, clientSnap, serverSnap);
    // If either side is null, the option counts as clean.
    if (cur == null || old == null) return false;
    return !cur.equals(old);
  }

  /**
   * Renders a horizontal row of option entries inline.
   *
   * <p>Each entry takes its widget's preferred width; entries wrap to the next
   * line when the row doesn't have room or when an entry isn't attached to the
   * right of the previous one.
   *
   * <p>The first entry of each line aligns with {@code cx}; subsequent entries
   * continue at increasing x.
   */
  public static int renderRow(List<OptionEntry> entries,
                              GuiRenderer r, GuiInput in,
                              LogSettings client, ServerLogSettings server,
                              LogSettings editClient, ServerLogSettings editServer,
                              LogSettings clientSnapshot, ServerLogSettings serverSnapshot,
                              Map<String, Object> widgetCache,
                              RowCallbacks callbacks,
                              List<ButtonWidget> frameButtons,
                              Map<String, PseudoListState> pseudoLists,
                              List<TooltipHit> tooltipHits,
                              int cx, int cy, int cw) {
    // An empty or null list still takes one row, just like a null single entry.
    if (entries == null || entries.isEmpty()) return cy + ROW_H + ROW_GAP;

    int currentY = cy;
    int currentX = cx;
    int rowHeight = 0;
    for (int i = 0; i < entries.size(); i++) {
      OptionEntry e = entries.get(i);
      if (e == null) continue;  // skip malformed row entries
      // The first entry ignores attachRightOfAbove and always starts at (cx, cy).
      if (i > 0 && !e.attachRightOfAbove()) {
        // Advancing at least 1 px keeps the cursor moving even when the previous line recorded no
        // height.
        currentY += Math.max(1, rowHeight) + ROW_GAP;
        currentX = cx;
        rowHeight = 0;
      }
      // Wrap when the estimated width of the next entry would overflow the row.
      int estimated = estimateEntryWidth(e, r);
      // Because of i > 0, the first entry never wraps, even when its estimate exceeds cw.
      if (i > 0 && (currentX - cx) + estimated > cw) {
        // Wrap to next line.
        currentY += Math.max(1, rowHeight) + ROW_GAP;
        currentX = cx;
        rowHeight = 0;
      }
      int beforeY = currentY;
      // render() updates the last-x sentinel after the widget has drawn;
      // reading it afterwards tells how much horizontal room was consumed.
      resetLastRenderedEndX();
      int newY = render(e, r, in, client, server, editClient, editServer,
          clientSnapshot, serverSnapshot, widgetCache, /*widgetHitboxes=*/null,
          callbacks, frameButtons, pseudoLists, tooltipHits,
          currentX, currentY, cw - (currentX - cx));
      int endX = lastRenderedEndX();
      if (endX > 0) {
        // Move on for the next entry on the same line.
        currentX = endX + 4;
      } else {
        // Fallback: the entry set no end position (e.g. section headers),
        // so treat it as claiming the full row.
        currentX = cx + cw + 1;
      }
      // This is the height without the trailing gap, and never less than ROW_H. A switch returns
      // cy + 20, giving 16; a slider returns cy + 28, giving 24.
      int entryHeight = Math.max(ROW_H, newY - beforeY - ROW_GAP);
      if (entryHeight > rowHeight) rowHeight = entryHeight;
      // The threshold is ROW_H * 1.5 = 24. A slider returns 28 and starts a fresh line; a switch
      // returns 20 and does not. After a fresh line, rowHeight is 0, so the final return still
      // adds max(1, 0) + ROW_GAP = 5.
      if ((newY - beforeY) > ROW_H * 1.5f) {
        // Render just consumed multiple lines (pseudo-list grows; slider
        // is tall). Start the next entry on a fresh line.
        currentY = newY;
        currentX = cx;
        rowHeight = 0;
      }
    }
    return currentY + Math.max(1, rowHeight) + ROW_GAP;
  }

  /**
   * Heuristic for wrapping. We don't have the actual widget width until
   * we render, so a conservative overestimate keeps the row tidy without
   * doing two passes.
   */
  private static int estimateEntryWidth(OptionEntry e, GuiRenderer r) {
    if (e == null) return 0;
    // The reserve covers the leading icons and the widget. With the 40 px label floor, the
    // smallest estimate is 144.
    int reserve = 104;
    int labelW = 0;
    if (e.labelKey() != null) {
      String s = PureSync.textTranslatable(e.labelKey()).value().getString();
      labelW = r.textWidth(s);
    }
    return reserve + Math.max(40, labelW);
  }

  // -------------------------------------------------------------------------
  // Last-rendered end X
  // -------------------------------------------------------------------------

  private static int lastRenderedEndX = -1;

  private static void resetLastRenderedEndX()  { lastRenderedEndX = -1; }
  private static void setLastRenderedEndX(int v) { lastRenderedEndX = v; }

  /** Right edge of the most recently rendered entry, or -1 if none was set. */
  public static int lastRenderedEndX() { return lastRenderedEndX; }
}
