/*
 * A nested Oa that inherits every Oa feature and getter.
 */
package apd.relend.model.apd;

public interface SousOa extends Oa {
}
