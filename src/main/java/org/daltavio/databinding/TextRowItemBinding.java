/*
 * Binds the row layout, whose root is a single TextView. inflate builds the view from the layout
 * and may attach it to a parent, then bind casts that root and keeps it both as the root and as
 * textViewRowItem, so both fields hold the same object.
 */
package org.daltavio.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.daltavio.R;

public final class TextRowItemBinding implements ViewBinding {
  private final TextView rootView;
  public final TextView textViewRowItem;
  private TextRowItemBinding(TextView rootView, TextView textViewRowItem) {
    this.rootView = rootView;
    this.textViewRowItem = textViewRowItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static TextRowItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TextRowItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false and then adds the view by hand, so the returned root is
    // the row itself and not the parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.text_row_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TextRowItemBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    TextView textViewRowItem = (TextView) rootView;

    return new TextRowItemBinding((TextView) rootView, textViewRowItem);
  }
}
