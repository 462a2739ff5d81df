// Plain stand-in for the platform's sign-in service (com.bellerex.mybatis.util), not the real service: the staff is
// named by the current request's remote user.
package com.bellerex.mybatis.util;

import com.bellerex.util.utils.CurrentInfo;

import javax.servlet.http.HttpServletRequest;

public class AuthInfoUtil {

    public static Staff getStaff() {
        HttpServletRequest request = CurrentInfo.getRequest();
        String user = request == null ? null : request.getRemoteUser();
        return new Staff(user == null || user.trim().isEmpty() ? "anonymous" : user);
    }

    public static class Staff {
        private final String name;

        public Staff(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
