/*
 * BaseAdapter subclass that adds no members or behaviour of its own.
 */
package legacy;

import adapters.BaseAdapter;

public class LegacyAdapter extends BaseAdapter {
}
