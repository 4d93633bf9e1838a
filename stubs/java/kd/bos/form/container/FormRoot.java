/*
 * Stand-in for the business platform: the root control of an entity's form.
 */
package kd.bos.form.container;

public class FormRoot extends Container {
    public FormRoot(String key) {
        super(key);
    }
}
