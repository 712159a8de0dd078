package ru.vellanix.apps.ultima.utils;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.net.ConnectivityManagerCompat;

import ru.vellanix.apps.ultima.utils.drawable.DrawableWrapperCompat;

/**
 * Прослаблочка для поддержки legacy операций на всех версиях.
 */
final public class Compat {

  public static String MEDIA_STORE_EXTRA_MEDIA_GENRE;

  static {
    // Both branches assign the same value.
    if (Build.VERSION.SDK_INT >= 21) {
      MEDIA_STORE_EXTRA_MEDIA_GENRE = "android.intent.extra.genre";
    } else {
      MEDIA_STORE_EXTRA_MEDIA_GENRE = "android.intent.extra.genre";
    }
  }

  /** Переводит {@link Drawable} в текущее состояние; для API < 24 дополнительно обходит вложенные слои
   *  {@link LayerDrawable} и обёрнутые дроблы, переводя каждый из них в текущее состояние.
   * @param drawable текущий дробл
   */
  public static void jumpToCurrentState(@NonNull final Drawable drawable) {
    // Below API 24 nested layers and wrapped drawables are reset by hand before the drawable
    // itself.
    if (Build.VERSION.SDK_INT < 24) {
      findLayerDrawableTraversal(drawable);
    }
    drawable.jumpToCurrentState();
  }

  /** Для API < 21 — создает новый объект дробла, затем вызывает {@link Drawable}.mutate()
   * @param drawable currentDrawable
   * @return mutable Drawable
   */
  @NonNull
  @SuppressWarnings("WeakerAccess")
  public static Drawable mutateSafely(@NonNull final Drawable drawable) {
    if (Build.VERSION.SDK_INT < 21) {
      final Drawable.ConstantState constantState = drawable.getConstantState();
      // Without a constant state the drawable is mutated in place rather than copied.
      return constantState == null ? drawable.mutate() : constantState.newDrawable().mutate();
    }
    return drawable.mutate();
  }

  /** Ищет {@link LayerDrawable} внутри дробла (через обёртки и текущее состояние) и переводит его слои
   * в текущее состояние.
   * @param drawable drawable
   */
  private static void findLayerDrawableTraversal(@NonNull final Drawable drawable) {
    if (drawable instanceof LayerDrawable) {
      LayerDrawable layerDrawable = (LayerDrawable) drawable;
      int count = layerDrawable.getNumberOfLayers();
      for (int i = 0; i < count; ++i) {
        final Drawable layer = layerDrawable.getDrawable(i);
        // Calls back into jumpToCurrentState, so each layer is walked as well as reset.
        jumpToCurrentState(layer);
      }
    } else {
      final Drawable unwrapDrawable = DrawableWrapperCompat.unwrap(drawable);
      if (unwrapDrawable != null) {
        findLayerDrawableTraversal(unwrapDrawable);
      } else {
        // Проверка на возможное зацикливание
        final Drawable currentDrawable = drawable.getCurrent();
        // getCurrent() may return the drawable itself; recursing then would never end.
        if (currentDrawable != drawable) {
          findLayerDrawableTraversal(drawable.getCurrent());
        }
      }
    }
  }

  @ColorInt
  @SuppressWarnings("unused")
  public static int getColorFromDrawable(Drawable drawable) {
    if (drawable instanceof ColorDrawable) {
      return ((ColorDrawable)drawable).getColor();
    } else if (drawable instanceof ShapeDrawable) {
      return ((ShapeDrawable)drawable).getPaint().getColor();
    }
    // Drawables other than color and shape drawables give transparent.
    return Color.TRANSPARENT;
  }

  /**
   * Helper method to just get a boolean from system settings.
   * @return true is the device is in power save mode, false otherwise.
   */
  public static boolean isPowerSaveMode(@NonNull final Context context) {
    // Below API 21 power save mode is always reported as off.
    if (Build.VERSION.SDK_INT >= 21) {
      return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    } else {
      return false;
    }
  }

  /**
   * Возвращает информацию о том, что включена экономия трафика и активная сеть тарифицируемая.
   * @return true - если это так и false - в другом случае
   */
  public static boolean isRestrictForegroundData(@NonNull final Context context) {
    final ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    final boolean isMetered = ConnectivityManagerCompat.isActiveNetworkMetered(cm);
    // True only when the active network is metered and, on API 24 and up, background restriction
    // is fully enabled; whitelisted status counts as false.
    if (isMetered && Build.VERSION.SDK_INT >= 24) {
      return cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    } else {
      return false;
    }
  }

  /**
   * Возвращает информацию о том, что активная сеть тарифицируемая.
   * @return true - если это так и false - в другом случае
   */
  public static boolean isRestrictBackgroundData(@NonNull final Context context) {
    final ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Despite the name, this reports only whether the active network is metered.
    return ConnectivityManagerCompat.isActiveNetworkMetered(cm);
  }

  /**
   * Включает или отключает анимацию добавления-удаления элементов {@link android.view.ViewGroup}.
   * Действует только на API 19 и старше.
   * @param target целевая {@link android.view.View}
   * @param enable да или нет, анимацию.
   */
  public static void setAnimateLayoutChanges(View target, boolean enable) {
    if (Build.VERSION.SDK_INT >= 19
        && target instanceof ViewGroup) {
      setLayoutTransitionEnabled((ViewGroup) target, enable);
    }
  }

  /**
   * Включает и отключает анимацию LayoutTransition.
   * @param enable включить или нет
   */
  public static void setLayoutTransitionEnabled(@NonNull final ViewGroup target, boolean enable) {
    setLayoutTransitionEnabled(target, enable, false);
  }

  /**
   * Включает и отключает анимацию LayoutTransition.
   * @param enable включить или нет
   */
  public static void setLayoutTransitionEnabled(@NonNull final ViewGroup target, boolean enable, boolean enableChange) {
    if (enable) {
      // A transition is created only when enabling; disabling never creates one.
      if (target.getLayoutTransition() == null) {
        target.setLayoutTransition(new LayoutTransition());
      }
      if (Build.VERSION.SDK_INT >= 16) {
        LayoutTransition lt = target.getLayoutTransition();
        lt.enableTransitionType(LayoutTransition.APPEARING);
        lt.enableTransitionType(LayoutTransition.DISAPPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_APPEARING);
        lt.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        // CHANGING is enabled only on request but always disabled when turning off.
        if (enableChange) {
          lt.enableTransitionType(LayoutTransition.CHANGING);
        }
      }
    } else {
      if (target.getLayoutTransition() != null) {
        LayoutTransition layoutTransition = target.getLayoutTransition();
        layoutTransition.disableTransitionType(LayoutTransition.APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        layoutTransition.disableTransitionType(LayoutTransition.CHANGING);
      }
    }
  }

  /** Ищет attr #id в данном контексте, и если найден, возвращет его, иначе null
   * @param context контекст в котором ресулвится аттрибут
   * @param attrId id аттрибута
   * @return найденное значение аттрибута или null
   */
  @Nullable
  public static TypedValue resolveAttributeId(@NonNull final Context context, @AttrRes int attrId) {
    TypedValue typedValue = new TypedValue();
    Resources.Theme theme = context.getTheme();
    // true asks the theme to follow references, so resourceId is set when the attribute points at
    // a resource.
    if (theme.resolveAttribute(attrId, typedValue, true)) {
      return typedValue;
    }
    return null;
  }

  /** Устанавливает цвет текста в соответствии идентификатора аттрибута {@code attrId} и темы заданного контекста
   * @param textView target текстовое вью
   * @param attrId - аттрибут цвета текста
   */
  public static void setTextColorFromAttribute(@NonNull final TextView textView, @AttrRes int attrId) {
    final TypedValue typedValue = resolveAttributeId(textView.getContext(), attrId);
    if (typedValue == null) {
      throw new Resources.NotFoundException("Unable to find attribute #0x" + Integer.toHexString(attrId));
    }
    // A nonzero resourceId means a color resource or selector; otherwise data holds a literal
    // color.
    if (typedValue.resourceId != 0) {
      setTextColor(textView, typedValue.resourceId);
    } else {
      textView.setTextColor(ColorStateList.valueOf(typedValue.data));
    }
  }

  public static void setTextColor(@NonNull final TextView textView, @ColorRes int colorId) {
    final ColorStateList colors = ContextCompat.getColorStateList(textView.getContext(), colorId);
    // A missing color state list leaves the current text color as it was.
    if (colors != null) {
      textView.setTextColor(colors);
    }
  }

  @ColorInt
  public static int getColorFromAttribute(@NonNull Context context, @AttrRes int attrId) {
    TypedValue typedValue = resolveAttributeId(context, attrId);
    if (typedValue == null) {
      throw new Resources.NotFoundException("Unable to find attribute #0x" + Integer.toHexString(attrId));
    }
    if (typedValue.resourceId != 0) {
      return ContextCompat.getColor(context, typedValue.resourceId);
    }
    return typedValue.data;
  }

  private Compat() {
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

}
