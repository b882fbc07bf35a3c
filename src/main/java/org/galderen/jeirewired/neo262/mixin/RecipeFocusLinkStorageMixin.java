/*
 * Sends RecipeTypeData's focus-link map writes in addFocusLinks and reads in getFocusLinks through
 * a FocusLinkStorage kept per instance. The storage receives the original map with each call, so
 * it decides how links are stored and found.
 */
package org.galderen.jeirewired.neo262.mixin;

import java.util.Map;

import org.galderen.jeirewired.neo262.shared.jeirewired.FocusLinkStorage;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(targets = "mezz.jei.library.recipes.collect.RecipeTypeData", remap = false)
public abstract class RecipeFocusLinkStorageMixin {

 /**
  * Writes and reads go through this same object, so redirecting only one side would let
  * getFocusLinks miss links that addFocusLinks stored.
  */
 @Unique private final FocusLinkStorage jeirewired$focusLinks = new FocusLinkStorage();

 @Redirect(method = "addFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;put(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"))
 private Object jeirewired$storeLinks(final Map<Object, Object> map, final Object key, final Object value) {
  // This value becomes the result of put as seen by addFocusLinks; every Map.put call in that
  // method is redirected.
  return this.jeirewired$focusLinks.put(map, key, value);
 }

 @Redirect(method = "getFocusLinks", at = @At(value = "INVOKE", target = "Ljava/util/Map;get(Ljava/lang/Object;)Ljava/lang/Object;"))
 private Object jeirewired$readLinks(final Map<Object, Object> map, final Object key) {
  return this.jeirewired$focusLinks.get(map, key);
 }
}
