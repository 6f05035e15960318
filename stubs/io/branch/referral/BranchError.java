// Stand-in for the Branch SDK's error type (see Branch): the stand-in never reports one.
package io.branch.referral;

/**
 * Has no getMessage or getErrorCode, unlike the Branch SDK's BranchError.
 */
public class BranchError {
}
