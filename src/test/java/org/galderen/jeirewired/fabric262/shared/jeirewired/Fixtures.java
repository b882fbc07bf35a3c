/*
 * Builds shared test input: a String ingredient type registered with a JEI IngredientManager whose
 * helper returns the text itself as both uid and error info, plus builders for list element infos
 * of that type. info wraps a text in a ListElement carrying the given index and a resource
 * location of the form mod:n<index>, and infos numbers such infos from 0. client registers the mod
 * with the Quantified API before returning the Minecraft singleton, so tests call it first.
 */
package org.galderen.jeirewired.fabric262.shared.jeirewired;

import java.util.ArrayList;
import java.util.List;

import mezz.jei.api.ingredients.IIngredientHelper;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.common.ingredients.TypedIngredient;
import mezz.jei.gui.ingredients.IListElement;
import mezz.jei.gui.ingredients.IListElementInfo;
import mezz.jei.gui.ingredients.ListElement;
import mezz.jei.gui.ingredients.ListElementInfo;
import mezz.jei.library.ingredients.IngredientManager;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;

import org.galderen.quantified.api.QuantifiedAPI;

/** Input for the fabric262 tests: text ingredients whose uid is the text, in JEI list infos. */
final class Fixtures {
    /**
     * The type's class is String, which is all the interface needs here, so TEXT can be a lambda.
     */
    static final IIngredientType<String> TEXT = () -> String.class;
    /**
     * register returns the manager, so the whole setup fits one static initializer. Equal texts
     * share a uid.
     */
    static final IngredientManager MANAGER = new IngredientManager().register(TEXT, new IIngredientHelper<String>() {
        @Override
        public Object getUid(String ingredient, UidContext context) {
            return ingredient;
        }

        @Override
        public String getErrorInfo(String ingredient) {
            return ingredient;
        }
    });

    private Fixtures() {
    }

    /** The client thread is the test thread; the mod is registered with the Quantified API. */
    static Minecraft client() {
        QuantifiedAPI.registerV2("jeirewired", "JEI Rewired", "1.3.4");
        return Minecraft.getInstance();
    }

    static ListElementInfo<String> info(int index, String name, String tooltip) {
        ListElement<String> element = new ListElement<>(new TypedIngredient<>(TEXT, name), index);
        // The display name is the text, the mod name is Mod, and the location path is n plus the
        // index, for example mod:n7. The tooltip is a single line.
        return new ListElementInfo<>(element, name, "Mod", ResourceLocation.fromNamespaceAndPath("mod", "n" + index),
                List.of(), List.of(FormattedText.of(tooltip)));
    }

    /** Infos named "item 0", "item 1", ... with tooltip "tip even" or "tip odd". */
    static List<IListElementInfo<?>> infos(int count) {
        List<IListElementInfo<?>> infos = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Even indexes get "tip even" and odd ones "tip odd", so of 2100 infos exactly 1050
            // match odd.
            infos.add(info(i, "item " + i, i % 2 == 0 ? "tip even" : "tip odd"));
        }
        return infos;
    }

    static List<IListElement<?>> elements(List<IListElementInfo<?>> infos) {
        // Keeps the info order, so element i belongs to info i.
        return infos.stream().<IListElement<?>>map(IListElementInfo::getElement).toList();
    }
}
