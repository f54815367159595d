package com.lanvebex.vplm.config.appservices.interfaces;

/**
 * Stand-in for the host platform: configuration expressions and their domains.
 */
public interface IConfigExpressionServices {

    /** The domain of a configuration expression. */
    enum CfgDomain {
        CFG_DOMAIN_CONFIG_CHANGE_VARIANT
    }

    /** An expression in a domain. */
    final class CfgExpressionDomain {
        private final String expression;
        private final CfgDomain domain;

        private CfgExpressionDomain(String expression, CfgDomain domain) {
            this.expression = expression;
            this.domain = domain;
        }

        public static CfgExpressionDomain set(String expression, CfgDomain domain) {
            return new CfgExpressionDomain(expression, domain);
        }

        public String getExpression() {
            return expression;
        }

        public CfgDomain getDomain() {
            return domain;
        }
    }
}
