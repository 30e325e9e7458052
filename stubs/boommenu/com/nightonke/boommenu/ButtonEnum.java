// Stand-in for the BoomMenu library, which no registry here serves (see README): the kind of entries a menu shows.
package com.nightonke.boommenu;

public enum ButtonEnum {
    Ham
}
