/*
 * Makes a cargo for any object, using the object's text as both name and label.
 */
package com.selsaza.psnext.docking;

import javax.swing.JLabel;

public class DemoCargoSerializer implements CargoSerializer {
  public Cargo deserialize(Object object) {
    return new DefaultCargo(object, object.toString(), new JLabel(object.toString()));
  }
}
