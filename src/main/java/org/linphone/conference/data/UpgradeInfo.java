/*
 * Holds an available version and its install URL, with Lombok accessors and constructors.
 */
package org.linphone.conference.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UpgradeInfo {
    String version;
    String installUrl;
}
