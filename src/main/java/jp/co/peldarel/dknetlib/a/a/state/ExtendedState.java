/*
 * A FluidMessage subtype with no members of its own, so all of its behaviour is inherited.
 */
package jp.co.peldarel.dknetlib.a.a.state;

import jp.co.peldarel.dknetlib.info.impl.FluidMessage;

public final class ExtendedState extends FluidMessage {
}
