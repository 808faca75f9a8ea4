// Stand-in for AutoImageSlider (com.smarteist.autoimageslider): how the page indicator of a
// SliderView marks the current page. FILL: the current page's dot is filled, the others outlined.
package com.smarteist.autoimageslider;

public enum IndicatorAnimations {
    FILL
}
