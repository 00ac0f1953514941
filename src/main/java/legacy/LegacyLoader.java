/*
 * BaseLoader subclass that adds no members or behaviour of its own.
 */
package legacy;

import loaders.BaseLoader;

public class LegacyLoader extends BaseLoader {
}
