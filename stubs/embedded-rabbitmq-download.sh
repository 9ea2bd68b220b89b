#!/usr/bin/env bash
# Stand-in for embedded-rabbitmq's download of RabbitMQ 3.7.7, which can't be fetched here.
# It makes the library's cached download, ~/.embeddedrabbitmq/rabbitmq-server-generic-unix-3.7.7.tar.xz,
# out of Debian's rabbitmq-server package: the server folder that the package installs, renamed to
# rabbitmq_server-3.7.7. Unpacking it stays the library's work.
set -euo pipefail
server=$(dpkg -L rabbitmq-server | grep -E '/rabbitmq_server-[^/]+$' | head -n 1)
mkdir -p "$HOME/.embeddedrabbitmq"
tar -cJf "$HOME/.embeddedrabbitmq/rabbitmq-server-generic-unix-3.7.7.tar.xz" -C "$(dirname "$server")" \
	--transform "s,^$(basename "$server"),rabbitmq_server-3.7.7," "$(basename "$server")"
