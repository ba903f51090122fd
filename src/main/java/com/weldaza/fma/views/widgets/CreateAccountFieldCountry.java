/*
 * A country spinner that maps each selected row back to a WorldRegionCountry by its name. It
 * notifies the country listener when the country differs from the last one and reports the name as
 * the field's value. setCountries must be called before a row is selected, because the lookup
 * walks that array. Selections are handled only while a country listener is set; without one,
 * neither the listener nor the field value is updated.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.galrelor.domain.WorldRegionCountry;

public class CreateAccountFieldCountry extends CreateAccountFieldSpinner {
  private WorldRegionCountry[] countries;
  private CreateAccountViewDomain.WorldRegionListener countryChangeListener;
  private WorldRegionCountry previousSelection;

  public CreateAccountFieldCountry(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public CreateAccountFieldCountry(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CreateAccountFieldCountry(Context context) {
    super(context);
  }

  /**
   * A linear, case-insensitive search. A null name or no match gives null, and when names are
   * duplicated the first match wins.
   */
  private WorldRegionCountry getItemForName(String name) {
    for (WorldRegionCountry country : countries) {
      if (name != null && name.compareToIgnoreCase(country.getName()) == 0) {
        return country;
      }
    }
    return null;

  }

  @Override
  protected void doSetupWidget() {
    widget.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }

      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (countryChangeListener != null) {
          String selectedValue = ((FieldSpinnerItem) parent.getItemAtPosition(position)).getValue();
          WorldRegionCountry newSelection = getItemForName(selectedValue);
          if (newSelection != null) {
            // previousSelection starts as null, so the first match always notifies. Choosing the
            // same country again afterwards still records the value but does not notify.
            if (!newSelection.equals(previousSelection)) {
              countryChangeListener.onCountryChanged(newSelection);
            }
            previousSelection = newSelection;
            onWidgetValueChanged(newSelection.getName());
          }
        }
      }
    });
  }

  public void setOnCountryChangedListener(CreateAccountViewDomain.WorldRegionListener countryChange) {
    this.countryChangeListener = countryChange;
  }

  public void setCountries(WorldRegionCountry[] countries) {
    this.countries = countries;
  }

}
