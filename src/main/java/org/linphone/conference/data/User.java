/*
 * Plain data holder; Lombok generates accessors, equality and both constructors.
 */
package org.linphone.conference.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class User {

    private String id;

    private String nickName;
}
