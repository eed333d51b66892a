package stubs.aws;

/**
 * Part of the AWS stand-in (see {@link AwsStandIn}): an error that it answers as AWS would, with
 * an HTTP status, an error code and a message.
 */
final class AwsError extends Exception
{
    final int status;
    final String code;

    AwsError(int status, String code, String message)
    {
        super(message);
        this.status = status;
        this.code = code;
    }

    AwsError(String code, String message)
    {
        this(400, code, message);
    }
}
