/*
 * Holds typed references to the ConstraintLayout root of the kiki_item_error layout and its three
 * children: an icon, a retry button and a text view. inflate builds the tree and defers to bind,
 * which looks up each child and throws if one is absent, so a returned binding never holds a null
 * field.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;

public final class ErrorItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView errorIcon;

  @NonNull
  public final AppCompatButton errorRetryButton;

  @NonNull
  public final AppCompatTextView errorTextView;

  private ErrorItemBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView errorIcon,
      @NonNull AppCompatButton errorRetryButton, @NonNull AppCompatTextView errorTextView) {
    this.rootView = rootView;
    this.errorIcon = errorIcon;
    this.errorRetryButton = errorRetryButton;
    this.errorTextView = errorTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ErrorItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passing false keeps the returned value the inflated root instead of parent, while parent
    // still shapes its layout params; when attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.kiki_item_error, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ErrorItemBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order icon, retry button, text; if the icon is found but the retry button
    // is not, id is left as R.id.errorRetryButton and the message below names that resource.
    missingId: {
      id = R.id.errorIcon;
      AppCompatImageView errorIcon = ViewBindings.findChildViewById(rootView, id);
      if (errorIcon == null) {
        break missingId;
      }

      id = R.id.errorRetryButton;
      AppCompatButton errorRetryButton = ViewBindings.findChildViewById(rootView, id);
      if (errorRetryButton == null) {
        break missingId;
      }

      id = R.id.errorTextView;
      AppCompatTextView errorTextView = ViewBindings.findChildViewById(rootView, id);
      if (errorTextView == null) {
        break missingId;
      }

      return new ErrorItemBinding((ConstraintLayout) rootView, errorIcon, errorRetryButton,
          errorTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
