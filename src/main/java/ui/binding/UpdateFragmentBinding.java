/*
 * Binds the kiki_fragment_update layout, holding its ConstraintLayout root, an UpdateRecyclerView
 * and an AppActionView. Both inflate overloads end in bind, which finds each child by id and
 * throws a NullPointerException naming the first id it cannot find.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import dev.kiki.core.R;
import dev.kiki.core.ui.widget.UpdateRecyclerView;
import dev.kiki.core.ui.widget.action.AppActionView;

public final class UpdateFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final UpdateRecyclerView recyclerView;

  @NonNull
  public final AppActionView updateButton;

  private UpdateFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull UpdateRecyclerView recyclerView, @NonNull AppActionView updateButton) {
    this.rootView = rootView;
    this.recyclerView = recyclerView;
    this.updateButton = updateButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static UpdateFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and nothing is
    // attached, which suits code that adds the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UpdateFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.kiki_fragment_update, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UpdateFragmentBinding bind(@NonNull View rootView) {
    int id;
    // The recycler view is looked up before the action view, so when both are absent the error
    // reports R.id.recyclerView; the cast below requires a ConstraintLayout root.
    missingId: {
      id = R.id.recyclerView;
      UpdateRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.updateButton;
      AppActionView updateButton = ViewBindings.findChildViewById(rootView, id);
      if (updateButton == null) {
        break missingId;
      }

      return new UpdateFragmentBinding((ConstraintLayout) rootView, recyclerView, updateButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
