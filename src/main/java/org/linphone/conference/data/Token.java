/*
 * Holds an access token with its expiry and owner as strings. @Builder allows construction such as
 * Token.builder().token(t).build().
 */
package org.linphone.conference.data;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Token {

    private String token;
    private String expire;
    private String owner;
}
