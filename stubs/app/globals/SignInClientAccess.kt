// Stand-in for the sign-in service client: the app signs nobody in.
package app.globals

class SignInClientAccess
