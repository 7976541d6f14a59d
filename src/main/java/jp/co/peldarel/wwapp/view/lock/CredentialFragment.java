package jp.co.peldarel.wwapp.view.lock;

import android.app.Fragment;

import ao.peldarel.remoapp.R;

import jp.co.peldarel.dknetlib.data.policy.PasswordPolicy;

/**
 * Base fragment providing local credential validation.
 */

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public abstract class CredentialFragment extends Fragment
{
    /**
     * Contains the result of credential validation.
     */
    protected enum ValidationResult
    {
        /**
         * Each result carries the string resource shown for it.
         */
        OK(R.string.warnNothingChanged),
        POLICY_VIOLATION(R.string.passwordErrorMessage),
        SAME_OUT_OF_HOME_ID(R.string.errorSameOutOfHomePassword),
        SAME_OLD_PASSWORD(R.string.warnOldAndNewPasswordsAreTheSame),
        MISMATCH_CONFIRMATION(R.string.warnPasswordsDoNotMatch);
        int messageResId;

        ValidationResult(int messageResId)
        {
            this.messageResId = messageResId;
        }
    }

    /**
     * Performs local credential validation according to the policy for user (Home) id and password.
     *
     * @param homeId                  target home id
     * @param oldPasswordCandidateRaw previous password or null
     * @param newPasswordRaw          new password to be used if validation is successful
     * @param newPasswordRepeatRaw    a copy of the same new password to be used if validation is successful
     * @return the result of the validation which can be converted to an explanatory message
     */
    protected static ValidationResult validateCredentials(String homeId,
                                                          String oldPasswordCandidateRaw,
                                                          String newPasswordRaw,
                                                          String newPasswordRepeatRaw)
    {

        // check new password: length 8..20, upper case, lower case and decimal characters
        PasswordPolicy.Result policyResult;
        // homeId and newPasswordRaw must not be null. Length bounds are inclusive: 8 and 20
        // characters pass, 7 and 21 fail. For example, "Abcdefg1" passes the policy, but
        // "abcdefg1" fails for lack of an upper case letter.
        if (newPasswordRaw.length() < 8 || newPasswordRaw.length() > 20)
        {
            policyResult = PasswordPolicy.Result.INVALID_LENGTH;
        }
        else if (!PasswordPolicy.contains(PasswordPolicy.CharacterType.UPPERCASE_LETTERS, newPasswordRaw))
        {
            policyResult = PasswordPolicy.Result.MISSING_UPPERCASE;
        }
        else if (!PasswordPolicy.contains(PasswordPolicy.CharacterType.LOWERCASE_LETTERS, newPasswordRaw))
        {
            policyResult = PasswordPolicy.Result.MISSING_LOWERCASE;
        }
        else if (!PasswordPolicy.contains(PasswordPolicy.CharacterType.DECIMAL, newPasswordRaw))
        {
            policyResult = PasswordPolicy.Result.MISSING_DECIMAL;
        }
        else
        {
            policyResult = PasswordPolicy.Result.VALID;
        }

        // An old password shorter than 8 characters also counts as a policy violation. A null old
        // password skips every old-password check.
        if ((oldPasswordCandidateRaw != null && oldPasswordCandidateRaw.length() < 8) ||
                policyResult != PasswordPolicy.Result.VALID)
        {
            return ValidationResult.POLICY_VIOLATION;
        }

        // Checks run in this order and the first failure is returned, so a mismatched repeat is
        // reported only once the other rules pass. All comparisons are case-sensitive.
        if (homeId.equals(newPasswordRaw))
        {
            return ValidationResult.SAME_OUT_OF_HOME_ID;
        }

        if (oldPasswordCandidateRaw != null && oldPasswordCandidateRaw.equals(newPasswordRaw))
        {
            return ValidationResult.SAME_OLD_PASSWORD;
        }

        // A null repeat gives MISMATCH_CONFIRMATION.
        if (!newPasswordRaw.equals(newPasswordRepeatRaw))
        {
            return ValidationResult.MISMATCH_CONFIRMATION;
        }

        return ValidationResult.OK;
    }
}
