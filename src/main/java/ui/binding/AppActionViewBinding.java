/*
 * Inflates the kiki_app_action_view layout and holds typed references to its FrameLayout root and
 * five child views: an image view, a status text view, a button, a LinearLayout and a progress
 * bar. Callers either use inflate, which creates the view tree and passes it to bind, or call bind
 * on a tree that is already inflated. Both paths end in the private constructor, so an instance
 * exists only after every child view has been found.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;

public final class AppActionViewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final AppCompatImageView downloadActionButton;

  @NonNull
  public final AppCompatTextView downloadStateTextView;

  @NonNull
  public final AppCompatButton primaryButton;

  @NonNull
  public final LinearLayout progressParent;

  @NonNull
  public final ProgressBar progressbar;

  private AppActionViewBinding(@NonNull FrameLayout rootView,
      @NonNull AppCompatImageView downloadActionButton,
      @NonNull AppCompatTextView downloadStateTextView, @NonNull AppCompatButton primaryButton,
      @NonNull LinearLayout progressParent, @NonNull ProgressBar progressbar) {
    this.rootView = rootView;
    this.downloadActionButton = downloadActionButton;
    this.downloadStateTextView = downloadStateTextView;
    this.primaryButton = primaryButton;
    this.progressParent = progressParent;
    this.progressbar = progressbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AppActionViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but with attach set to false lets the parent supply layout params
    // while returning the new view itself, not the parent; attaching is then done by hand below.
    // When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.kiki_app_action_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AppActionViewBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id in id before searching, and the first null breaks out of this
    // block, so id always names the first missing view when the exception below is built; reaching
    // the return means all five were found.
    missingId: {
      id = R.id.download_action_button;
      AppCompatImageView downloadActionButton = ViewBindings.findChildViewById(rootView, id);
      if (downloadActionButton == null) {
        break missingId;
      }

      id = R.id.download_state_textView;
      AppCompatTextView downloadStateTextView = ViewBindings.findChildViewById(rootView, id);
      if (downloadStateTextView == null) {
        break missingId;
      }

      id = R.id.primary_button;
      AppCompatButton primaryButton = ViewBindings.findChildViewById(rootView, id);
      if (primaryButton == null) {
        break missingId;
      }

      id = R.id.progress_parent;
      LinearLayout progressParent = ViewBindings.findChildViewById(rootView, id);
      if (progressParent == null) {
        break missingId;
      }

      id = R.id.progressbar;
      ProgressBar progressbar = ViewBindings.findChildViewById(rootView, id);
      if (progressbar == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a FrameLayout; any other root type throws
      // ClassCastException here.
      return new AppActionViewBinding((FrameLayout) rootView, downloadActionButton,
          downloadStateTextView, primaryButton, progressParent, progressbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
