/*
 * Binds the kiki_item_update_info layout: a ConstraintLayout root plus nine children, among them
 * icon and close image views, name, version, download size, description and two release-note text
 * views, and a Barrier. inflate creates the tree and passes it to bind. bind resolves every child
 * in a fixed order and builds the binding only when none is missing, so all public fields are set
 * once and stay non-null for the life of the instance.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;

public final class UpdateInfoItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView closeButton;

  @NonNull
  public final AppCompatTextView description;

  @NonNull
  public final AppCompatTextView downloadSize;

  @NonNull
  public final AppCompatImageView icon;

  /**
   * A Barrier is a ConstraintLayout helper that positions other children rather than showing
   * content; it is bound here like any view because the layout gives it an id.
   */
  @NonNull
  public final Barrier iconBarrier;

  @NonNull
  public final AppCompatTextView name;

  @NonNull
  public final AppCompatTextView releaseNoteButton;

  @NonNull
  public final AppCompatTextView releaseNoteTextView;

  @NonNull
  public final AppCompatTextView version;

  private UpdateInfoItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView closeButton, @NonNull AppCompatTextView description,
      @NonNull AppCompatTextView downloadSize, @NonNull AppCompatImageView icon,
      @NonNull Barrier iconBarrier, @NonNull AppCompatTextView name,
      @NonNull AppCompatTextView releaseNoteButton,
      @NonNull AppCompatTextView releaseNoteTextView, @NonNull AppCompatTextView version) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.description = description;
    this.downloadSize = downloadSize;
    this.icon = icon;
    this.iconBarrier = iconBarrier;
    this.name = name;
    this.releaseNoteButton = releaseNoteButton;
    this.releaseNoteTextView = releaseNoteTextView;
    this.version = version;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpdateInfoItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false flag keeps the inflated root as the value passed to bind; a true attachToParent
    // then adds it by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.kiki_item_update_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpdateInfoItemBinding bind(@NonNull View rootView) {
    int id;
    // The nine lookups run in constructor-argument order, and each sets id first. If closeButton
    // and description are found but downloadSize is null, id is left at R.id.downloadSize, and
    // getResourceName turns it into the full resource name used in the message.
    missingId: {
      id = R.id.closeButton;
      AppCompatImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.description;
      AppCompatTextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.downloadSize;
      AppCompatTextView downloadSize = ViewBindings.findChildViewById(rootView, id);
      if (downloadSize == null) {
        break missingId;
      }

      id = R.id.icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.iconBarrier;
      Barrier iconBarrier = ViewBindings.findChildViewById(rootView, id);
      if (iconBarrier == null) {
        break missingId;
      }

      id = R.id.name;
      AppCompatTextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.releaseNoteButton;
      AppCompatTextView releaseNoteButton = ViewBindings.findChildViewById(rootView, id);
      if (releaseNoteButton == null) {
        break missingId;
      }

      id = R.id.releaseNoteTextView;
      AppCompatTextView releaseNoteTextView = ViewBindings.findChildViewById(rootView, id);
      if (releaseNoteTextView == null) {
        break missingId;
      }

      id = R.id.version;
      AppCompatTextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ConstraintLayout. The arguments must stay in
      // the constructor's order, because several share the AppCompatTextView type and a swap would
      // still compile.
      return new UpdateInfoItemBinding((ConstraintLayout) rootView, closeButton, description,
          downloadSize, icon, iconBarrier, name, releaseNoteButton, releaseNoteTextView, version);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
