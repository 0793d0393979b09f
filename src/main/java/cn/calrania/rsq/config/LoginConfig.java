/*
 * Supplies the password encoder shared by login, user creation and Basic authentication.
 */
package cn.calrania.rsq.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
public class LoginConfig {

    /**
     * BCrypt hashes are 60 characters, the length of UserAccount.password.
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        // Each encode draws a fresh salt, so encoding the same password twice gives different
        // hashes.
        return new BCryptPasswordEncoder();
    }
}
