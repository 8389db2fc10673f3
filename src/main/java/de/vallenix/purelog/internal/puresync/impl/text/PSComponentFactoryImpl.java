/*
 * Converts between the PS text types and native text objects. PSComponentImpl and PSStyleImpl each
 * wrap a native value in a public final inner field, and the private static helpers read that
 * field directly when given these classes. Any other PSComponent is flattened to a plain string
 * literal, and any other PSStyle becomes Style.field_240709_b_. Wrapper methods never reassign
 * inner; they either return this or a new wrapper built from func_230531_f_ on components or from
 * the native style call. The factory's event conversions report failures through SyncResult, while
 * the matching style methods silently return this.
 */
package de.vallenix.purelog.internal.puresync.impl.text;

import de.vallenix.purelog.internal.puresync.SyncResult;
import de.vallenix.purelog.internal.puresync.resource.PSResource;
import de.vallenix.purelog.internal.puresync.text.PSChatFormatting;
import de.vallenix.purelog.internal.puresync.text.PSClickEvent;
import de.vallenix.purelog.internal.puresync.text.PSComponent;
import de.vallenix.purelog.internal.puresync.text.PSHoverEvent;
import de.vallenix.purelog.internal.puresync.text.PSStyle;
import de.vallenix.purelog.internal.puresync.text.PSStyleOperator;

import java.util.function.UnaryOperator;

import net.minecraft.util.ResourceLocation;
import net.minecraft.util.text.Color;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.Style;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;
import net.minecraft.util.text.event.ClickEvent;
import net.minecraft.util.text.event.HoverEvent;

/**
 * Implementation auf Basis der nativen Text-Komponenten.
 * Nutzt:
 * - StringTextComponent, TranslationTextComponent
 * - PSStyleImpl (Methoden + interop zum nativen Style)
 * - ResourceLocation (PSResourceImpl)
 * - ClickEvent/HoverEvent Bruecken (SyncResult<Object>)
 */
public final class PSComponentFactoryImpl implements PSComponentFactory {

    @Override
    public PSComponent createEmpty() {
        IFormattableTextComponent native_ = new StringTextComponent("");
        return new PSComponentImpl(native_);
    }

    /**
     * A null text gives the same empty literal as createEmpty.
     */
    @Override
    public PSComponent createLiteral(String text) {
        // StringTextComponent ist IFormattableTextComponent
        IFormattableTextComponent native_ = new StringTextComponent(text == null ? "" : text);
        return new PSComponentImpl(native_);
    }

    /**
     * Unlike createLiteral, this does not null-check key; key and args go to the native
     * constructor unchanged.
     */
    @Override
    public PSComponent createTranslatable(String key, Object... args) {
        // TranslationTextComponent ist IFormattableTextComponent
        IFormattableTextComponent native_ = new TranslationTextComponent(key, args);
        return new PSComponentImpl(native_);
    }

    @Override
    public PSComponent fromNative(Object nativeComponent) {
        // The formattable check must come first, because such a component is also an
        // ITextComponent and would otherwise fall into the flattening branch below.
        if (nativeComponent instanceof IFormattableTextComponent) {
            IFormattableTextComponent ifmt = (IFormattableTextComponent) nativeComponent;
            // Kopie der nativen Komponente
            return new PSComponentImpl(ifmt.func_230531_f_());
        } else if (nativeComponent instanceof ITextComponent) {
            // Fallback: als neuer String-Komponente kopieren, um Immutability zu respektieren
            ITextComponent c = (ITextComponent) nativeComponent;
            // Keeps only the getString text, so the source's style and any structure are lost.
            return new PSComponentImpl(new StringTextComponent(c.getString()));
        } else {
            // Covers null and any non-component object, so this method never returns null.
            return createEmpty();
        }
    }

    @Override
    public Object toNative(PSComponent c) {
        // A null component still yields a fresh empty literal, so the result is never null.
        if (c == null) return new StringTextComponent("");
        if (c instanceof PSComponentImpl) {
            // Returns the wrapped object itself, not a func_230531_f_ result, so changes made to
            // it show through the PSComponentImpl.
            return ((PSComponentImpl) c).inner; // bereits nativ
        }
        // Fremdimplementierung: versuche zu kopieren als String-Literal
        return new StringTextComponent(c.getString() == null ? "" : c.getString());
    }

    @Override
    public PSStyle emptyStyle() {
        // field_240709_b_ is the same native style this class uses as the fallback for null or
        // foreign styles.
        return new PSStyleImpl(Style.field_240709_b_);
    }

    @Override
    public PSResource resource(String namespace, String path) {
        // There are no checks and no try here, unlike the event methods, so anything the
        // ResourceLocation constructor throws reaches the caller.
        return new PSResourceImpl(new ResourceLocation(namespace, path));
    }

    /* ---------- ClickEvent/HoverEvent: toNative-aware ---------- */

    @Override
    public SyncResult<Object> clickEventToNative(PSClickEvent event) {
        // Every failure, including exceptions from the event accessors or the native constructor,
        // comes back as SyncResult.fail with a null value and a message prefixed "clickEvent: ".
        try {
            if (event == null) return SyncResult.fail(null, "clickEvent: null.");
            ClickEvent.Action action = toNativeClickAction(event.action());
            // Any action outside the six mapped in toNativeClickAction, or a null action, fails
            // here; for example, a null action gives a message ending in ": null".
            if (action == null) return SyncResult.fail(null, "clickEvent: Aktion nicht unterstuetzt: " + event.action());
            return SyncResult.ok(new ClickEvent(action, event.value()));
        } catch (Throwable t) {
            return SyncResult.fail(null, "clickEvent: " + t.getMessage());
        }
    }

    @Override
    public SyncResult<Object> hoverEventToNative(PSHoverEvent event) {
        try {
            if (event == null) return SyncResult.fail(null, "hoverEvent: null.");
            // HoverEvent(Action, Object)
            // Show_Text erwartet ITextComponent.
            // Wenn event.text() gesetzt ist, wird es nativ umgewandelt.
            // Ansonsten aus event.raw() als String bauen.
            if (event.action() == PSHoverEvent.Action.SHOW_TEXT) {
                // Only the SHOW_TEXT branch converts. event.text() wins over event.raw(), and when
                // both are null the hover text is an empty literal.
                ITextComponent nativeText;
                if (event.text() != null) {
                    nativeText = toMutableNative(event.text());
                } else {
                    nativeText = new StringTextComponent(event.raw() == null ? "" : event.raw());
                }
                return SyncResult.ok(new net.minecraft.util.text.event.HoverEvent(
                        net.minecraft.util.text.event.HoverEvent.Action.field_230550_a_, // SHOW_TEXT
                        nativeText
                ));
            } else {
                // nur SHOW_TEXT unterstuetzen
                return SyncResult.fail(null, "hoverEvent: Aktion nicht unterstuetzt: " + event.action());
            }
        } catch (Throwable t) {
            return SyncResult.fail(null, "hoverEvent: " + t.getMessage());
        }
    }

    /* ------------------- Helpers: Adapter ------------------- */

    /** Baut eine formattierbare native Komponente aus PSComponent. */
    private static IFormattableTextComponent toMutableNative(PSComponent c) {
        // Returns null only for null input, and append then returns this unchanged.
        if (c == null) return null;
        if (c instanceof PSComponentImpl) {
            // Uses the func_230531_f_ result of inner, not inner itself, so callers attach or
            // change that value instead of the wrapped field.
            return ((PSComponentImpl) c).inner.func_230531_f_();
        }
        // Fremde Implementierung -> String-basierte Kopie
        return new StringTextComponent(c.getString() == null ? "" : c.getString());
    }

    /** PSChatFormatting-Enum per Name auf nativen TextFormatting-Enum mappen. */
    private static TextFormatting toNativeFormattingImpl(PSChatFormatting f) {
        if (f == null) return null;
        // Maps by constant name. A name with no TextFormatting counterpart makes valueOf throw
        // IllegalArgumentException, which turns into null.
        try { return TextFormatting.valueOf(f.name()); }
        catch (IllegalArgumentException ex) { return null; }
    }

    /** Native Style aus PSStyleImpl holen. */
    private static Style toNativeStyle(PSStyle s) {
        // A null s also fails instanceof, so null and foreign styles both get field_240709_b_.
        if (s instanceof PSStyleImpl) return ((PSStyleImpl) s).inner;
        // Fremdimplementierung-Stil: leere Style verwenden
        return Style.field_240709_b_;
    }

    /** ClickEvent.Action Mapping. */
    private static ClickEvent.Action toNativeClickAction(PSClickEvent.Action a) {
        // The guard is needed because a switch on a null enum throws NullPointerException; null
        // and any unlisted constant both map to null.
        if (a == null) return null;
        switch (a) {
            case OPEN_URL:        return ClickEvent.Action.OPEN_URL;
            case OPEN_FILE:       return ClickEvent.Action.OPEN_FILE;
            case RUN_COMMAND:     return ClickEvent.Action.RUN_COMMAND;
            case SUGGEST_COMMAND: return ClickEvent.Action.SUGGEST_COMMAND;
            case CHANGE_PAGE:     return ClickEvent.Action.CHANGE_PAGE;
            case COPY_TO_CLIPBOARD: return ClickEvent.Action.COPY_TO_CLIPBOARD;
            default: return null;
        }
    }

    /* ==================== Interne Impl-Klassen ==================== */

    /**
     * PSComponent speziell-Impl. Kapselt eine native IFormattableTextComponent;
     * Aenderungen arbeiten auf einer Kopie und liefern eine neue Instanz.
     */
    static final class PSComponentImpl implements PSComponent {

        /**
         * Read directly by toNative and toMutableNative; the constructor guarantees it is never
         * null.
         */
        public final IFormattableTextComponent inner;

        public PSComponentImpl(IFormattableTextComponent inner) {
            this.inner = inner == null ? new StringTextComponent("") : inner;
        }

        @Override
        public String getString() {
            return inner.getString();
        }

        @Override
        public PSStyle getStyle() {
            // Each call wraps the current native style in a new PSStyleImpl.
            return new PSStyleImpl(inner.func_150256_b()); // aktueller Style
        }

        @Override
        public PSComponent copy() {
            // clone() vermeiden: nutze IFormattableTextComponent.func_230531_f_()
            return new PSComponentImpl(inner.func_230531_f_());
        }

        @Override
        public PSComponent append(PSComponent other) {
            // A null other returns this same instance, not a new one.
            if (other == null) return this;
            // func_230529_a_ is called on b, the func_230531_f_ result, not on inner, and the
            // returned wrapper holds b.
            IFormattableTextComponent b = inner.func_230531_f_();
            IFormattableTextComponent o = PSComponentFactoryImpl.toMutableNative(other);
            if (o == null) return this;
            b.func_230529_a_(o);
            return new PSComponentImpl(b);
        }

        @Override
        public PSComponent append(String text) {
            // A null text returns this; otherwise the text goes onto b, as in append(PSComponent).
            if (text == null) return this;
            IFormattableTextComponent b = inner.func_230531_f_();
            b.func_240702_b_(text); // appendString(...)
            return new PSComponentImpl(b);
        }

        @Override
        public PSComponent withStyle(PSStyle style) {
            // This does not null-check style. A null or foreign style becomes field_240709_b_
            // through toNativeStyle and is applied to b.
            IFormattableTextComponent b = inner.func_230531_f_();
            b.func_230530_a_(PSComponentFactoryImpl.toNativeStyle(style)); // setStyle(...)
            return new PSComponentImpl(b);
        }

        @Override
        public PSComponent withStyle(PSChatFormatting formatting) {
            if (formatting == null) return this;
            IFormattableTextComponent b = inner.func_230531_f_();
            // An unmapped formatting still yields a new wrapper around b, with no formatting
            // applied.
            TextFormatting nativeFmt = PSComponentFactoryImpl.toNativeFormattingImpl(formatting);
            if (nativeFmt != null) {
                b.func_240699_a_(nativeFmt); // withStyle(TextFormatting)
            }
            return new PSComponentImpl(b);
        }

        @Override
        public PSComponent withStyle(PSStyleOperator operator) {
            if (operator == null) return this;
            IFormattableTextComponent b = inner.func_230531_f_();
            // The native callback wraps the incoming Style, runs operator and unwraps the result;
            // a null or foreign result becomes field_240709_b_.
            b.func_240700_a_(new UnaryOperator<Style>() {
                @Override public Style apply(Style s) {
                    return PSComponentFactoryImpl.toNativeStyle(operator.apply(new PSStyleImpl(s)));
                }
            });
            return new PSComponentImpl(b);
        }
    }

    /** PSStyle mit Interop auf native Style. */
    static final class PSStyleImpl implements PSStyle {

        public final Style inner;

        public PSStyleImpl(Style s) {
            // A null style becomes field_240709_b_, so inner is never null.
            this.inner = s == null ? Style.field_240709_b_ : s;
        }

        @Override
        public PSStyle withColor(int rgb) {
            // The mask keeps only the low 24 bits, so 0x80FF0000 reaches Color.func_240743_a_ as
            // 0xFF0000.
            return new PSStyleImpl(inner.func_240718_a_(Color.func_240743_a_(rgb & 0xFFFFFF)));
        }

        @Override
        public PSStyle withColor(PSChatFormatting fmt) {
            if (fmt == null) return this;
            TextFormatting nativeFmt = PSComponentFactoryImpl.toNativeFormattingImpl(fmt);
            // The formatting is applied only when the constant maps and func_211163_e() on it is
            // non-null; otherwise this is returned as is.
            if (nativeFmt != null && nativeFmt.func_211163_e() != null) {
                return new PSStyleImpl(inner.func_240712_a_(nativeFmt)); // withFormatting
            }
            return this;
        }

        /**
         * Like the other with* methods, this returns a new PSStyleImpl around the native call's
         * result, and the final inner of this is not reassigned.
         */
        @Override
        public PSStyle withBold(boolean v) {
            return new PSStyleImpl(inner.func_240713_a_(v)); // withBold
        }

        @Override
        public PSStyle withItalic(boolean v) {
            return new PSStyleImpl(inner.func_240722_b_(v)); // withItalic
        }

        @Override
        public PSStyle withUnderlined(boolean v) {
            return new PSStyleImpl(inner.func_244282_c(v)); // withUnderlined
        }

        @Override
        public PSStyle withClickEvent(PSClickEvent event) {
            // Unlike clickEventToNative, a null event, an unmapped action or any Throwable all
            // return this instead of reporting a failure.
            if (event == null) return this;
            try {
                ClickEvent.Action a = toNativeClickAction(event.action());
                if (a == null) return this;
                return new PSStyleImpl(inner.func_240715_a_(new ClickEvent(a, event.value())));
            } catch (Throwable ignored) {
                return this;
            }
        }

        @Override
        public PSStyle withHoverEvent(PSHoverEvent event) {
            if (event == null) return this;
            try {
                // nur SHOW_TEXT
                if (event.action() != PSHoverEvent.Action.SHOW_TEXT) return this;
                // Same choice as hoverEventToNative: event.text() first, then event.raw(), then an
                // empty literal.
                IFormattableTextComponent text = (event.text() != null)
                        ? PSComponentFactoryImpl.toMutableNative(event.text())
                        : new StringTextComponent(event.raw() == null ? "" : event.raw());
                return new PSStyleImpl(
                        inner.func_240716_a_(
                                new HoverEvent(HoverEvent.Action.field_230550_a_, text)
                        )
                );
            } catch (Throwable ignored) {
                return this;
            }
        }

    }

    /** PSResource mit Interop auf ResourceLocation. */
    static final class PSResourceImpl implements PSResource {

        /**
         * Holds the location from resource(); namespace() and path() read it on every call.
         */
        private final ResourceLocation inner;

        public PSResourceImpl(ResourceLocation rl) {
            this.inner = rl;
        }

        @Override
        public String namespace() {
            return inner.func_110624_b(); // ResourceLocation#namespace()
        }

        @Override
        public String path() {
            return inner.func_110623_a(); // ResourceLocation#path()
        }
    }
}
