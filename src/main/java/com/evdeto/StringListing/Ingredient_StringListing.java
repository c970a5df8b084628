/*
 * Presents one Ingredient as a checkbox row whose click toggles its selection, while the header
 * summarises every chosen ingredient. Each row holds both its own ingredient and the shared list,
 * so any row can build the full summary. Selection has three states: a null flag counts as
 * selected. Mandatory ingredients always appear checked, ignore clicks, and are drawn with the
 * OrderOptionSelected background and white text.
 */
package com.evdeto.StringListing;

import android.graphics.Color;
import android.view.View;

import com.evdeto.adapters.StringToObjectAdapter;
import com.evdeto.apptools.Tools;
import com.evdeto.design.TextViewFont;
import com.evdeto.model.menu.Ingredient;
import com.evdeto.whitelabel.AppWrapper;
import com.evdeto.whitelabel.R;

import java.util.List;

public class Ingredient_StringListing implements IStringListing {
    private List<Ingredient> ingredients;
    private Ingredient ingredient;
    private StringToObjectAdapter<?> adapter;

    public List<Ingredient> getIngredients() {
        return ingredients;
    }

    public void setIngredients(List<Ingredient> ingredients) {
        this.ingredients = ingredients;
    }

    public Ingredient getIngredient() {
        return ingredient;
    }

    public void setIngredient(Ingredient ingredient) {
        this.ingredient = ingredient;
    }

    public StringToObjectAdapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(StringToObjectAdapter<?> adapter) {
        this.adapter = adapter;
    }

    /**
     * adapter must be non-null because onItemClick refreshes it unconditionally. ingredients may
     * be null, which leads to the no_ingredients header.
     */
    public Ingredient_StringListing(List<Ingredient> ingredients, Ingredient ingredient, StringToObjectAdapter<?> adapter) {
        this.ingredients = ingredients;
        this.ingredient = ingredient;
        this.adapter = adapter;
    }

    @Override
    public String getStringToDisplay() {
        return ingredient != null ? ingredient.getName() : null;
    }

    @Override
    public void onItemClick(int pos) {
        // Mandatory ingredients are never toggled. Toggling maps true to false and false to true;
        // the refresh below runs either way.
        if (ingredient!= null
                && (ingredient.getIsMandatory() == null
                || !ingredient.getIsMandatory())){
            // an unset selection counts as selected, so toggling it deselects
            ingredient.setIsSelected(ingredient.getIsSelected() != null
                    && !ingredient.getIsSelected());
        }

        // Refreshes the clicked position so the checkbox reflects the new flag.
        adapter.notifyDataSetChanged(pos);
    }

    @Override
    public boolean showCheckbox() {
        return true;
    }

    @Override
    public boolean isChecked() {
        // Checked when the flag is unset, true, or the ingredient is mandatory. Example: selected
        // false with mandatory true is still checked.
        return ingredient != null &&
                (ingredient.getIsSelected() == null
                || ingredient.getIsSelected()
                || (ingredient.getIsMandatory() != null && ingredient.getIsMandatory()));
    }

    @Override
    public void updateHeaderView(View v) {
        String contentString;
        String titleString;
        titleString = AppWrapper.getAppWrapper().getResources().getString(R.string.order_ingredients_title);
        // The content is built from the whole list, not just this row's ingredient.
        contentString = getContentStrginFromChosenOne(ingredients);


        TextViewFont title = (TextViewFont) v.findViewById(R.id.och_title);
        title.setText(titleString);
        TextViewFont content = (TextViewFont) v.findViewById(R.id.och_content);
        content.setText(contentString);
    }

    /**
     * Joins the names of chosen ingredients with ", ". Example: A true, B false, C null gives "A,
     * C". A null list, an empty list or no chosen ingredients yields no_ingredients.
     */
    private String getContentStrginFromChosenOne(List<Ingredient> ingredients) {
        String ret = "";

        if (ingredients != null){
            for (Ingredient it : ingredients){
                // As in isChecked, a mandatory ingredient is listed whatever its selection flag.
                if (it.getIsSelected() == null
                        || it.getIsSelected()
                        || (it.getIsMandatory() != null && it.getIsMandatory())){
                    // The separator is added only once ret already holds text, so there is no
                    // leading comma.
                    ret += (ret.equals("") ? "": ", ") + it.getName();
                }
            }
        }

        if (Tools.isStringEmpty(ret)){
            ret = AppWrapper.getAppWrapper().getResources().getString(R.string.no_ingredients);
        }

        return ret;
    }

    @Override
    public boolean showAdditionalPrice() {
        return false;
    }

    @Override
    public String getPriceAddional() {
        return "";
    }

    @Override
    public boolean showPrice() {
        return false;
    }

    @Override
    public String getPrice() {
        return "";
    }

    @Override
    public boolean showExtra() {
        return false;
    }

    @Override
    public String getExtra() {
        return null;
    }

    @Override
    public boolean isOverMax() {
        return false;
    }

    @Override
    public boolean checkBoxGone() {
        return false;
    }

    @Override
    public boolean priceGone() {
        return false;
    }

    @Override
    public int getBgColor() {
        // A null ingredient or a non-mandatory one gets LightGrey; a mandatory one gets
        // OrderOptionSelected.
        return
                ingredient == null
                        || ingredient.getIsMandatory() == null
                        || !ingredient.getIsMandatory() ?
                        AppWrapper.getAppWrapper().getResources().getColor(R.color.LightGrey) :
                        AppWrapper.getAppWrapper().getResources().getColor(R.color.OrderOptionSelected);
    }

    @Override
    public boolean isBold() {
        return false;
    }

    @Override
    public int getTextColor() {
        // Matches getBgColor: white text on mandatory rows, DarkGrey otherwise.
        return
            ingredient == null
                    || ingredient.getIsMandatory() == null
                    || !ingredient.getIsMandatory() ?
            AppWrapper.getAppWrapper().getResources().getColor(R.color.DarkGrey) :
            Color.WHITE;
    }

    @Override
    public boolean isShowButtons() {
        return false;
    }

    @Override
    public boolean setColors() {
        return true;
    }
}
